package com.braravel.comm;

public enum RTMPOrientation {
    /**
     * 默认
     */
    Deafult,
    /**
     *  垂直
     */
    Portrait,
    /**
     * 垂直倒置
     */
    PortraitUpsideDown,
    /**
     * 横屏 向右
     */
    LandscapeRight,
    /**
     * 横屏 向左
     */
    LandscapeLeft,
}
