package com.braravel.codecs;

import android.util.Log;

public class VideoCodec {

    /**
     * 视频编码数据输出回调
     */
    public static abstract class VideoCodecCallback{
        /**
         * 编码结果时回调
         * @param data 二进制视频数据
         * @param size 数据大小
         */
        public abstract void callback(byte[] data,int size);
    };

    private static VideoCodecCallback _callback;

    /*编码器 handle*/
    int handle;

    /**
     * 初始化视频编码器
     * @param inWidth 编码前图像宽度
     * @param inHeight 编码前图像高度
     * @param outWidth  编码后图像宽度
     * @param outHeight  编码后图像高度
     * @param fps  目标帧率
     * @param bps  目标码率
     * @param keyFrameInterval 关键帧间隔
     * @param orientation 画面方向（RTMPOrientation 序号）
     */
    public void init(int inWidth, int inHeight,
                        int outWidth, int outHeight,
                        int fps, int bps,
                        int keyFrameInterval, int orientation){
        Log.i("VideoCodec", String.format("encode init-> inWidth:%d, inHeight:%d, outWidth:%d, outHeight:%d, fps:%d, bps:%d, keyInt:%d",
                inWidth, inHeight, outWidth, outHeight, fps, bps, keyFrameInterval));

        handle = encodeInit(inWidth,inHeight,outWidth,outHeight,fps,bps,keyFrameInterval,orientation);
    }

    /**
     * 输入数据进行编码
     * @param input 源数据
     * @param offset 源数据偏移
     * @param count 源数据长度
     * @param output 输出缓冲
     * @return 编码器返回值
     */
    public int encode(byte[] input, int offset, int count, byte[] output){ return encode(handle,input,offset,count,output);}


    /* 编码前初始化方法*/
    public static native int encodeInit(int inWidth, int inHeight,
                                        int outWidth, int outHeight,
                                        int fps, int bps,
                                        int keyFrameInterval, int orientation);

    /* 输入数据进行编码*/
    public static native int encode(int encodeHandle,byte[] input, int offset, int count, byte[] output);

    /* 编码结束调用*/
    public static native int encodeExit(int encodeHandle);

    /* 编码数据返回时调用*/
    public static void callback(byte[] data,int size){
        if(_callback!=null)
            _callback.callback(data,size);
    }


    /**
     * 设置编码回调方法
     * @param callback
     */
    public static void setCallback(VideoCodecCallback callback){
        _callback = callback;
    }

    /**
     * 释放编码占用的资源
     */
    public void close(){
        if(handle>0){
            encodeExit(handle);
            handle = 0;
        }
    }
}
