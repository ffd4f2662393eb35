package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the triangle
 * fill with an ARGB colour that the game calls.
 */
public interface DirectGraphics {

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
