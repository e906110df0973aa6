/* Stand-in for the MOGA controller SDK's MotionEvent (com.bda.controller); the app reads none of it. */
package com.bda.controller;

public class MotionEvent {
}
