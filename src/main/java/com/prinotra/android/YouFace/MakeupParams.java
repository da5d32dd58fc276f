package com.prinotra.android.YouFace;

/**
 * Values of one auto-look style, read from its .yol file (auto_makeup/). Names are files of the
 * filter, blush and eye folders without extension, "None" for no item; sbval values are 0-100.
 */
public class MakeupParams {
    public String name, type;
    public String filterName, blushName, elensName, eshadName, elineName, elidName, elashName;

    public int beautyLevel, beautyWpink;
    public int filterType, filterSbval;
    public int faceCheek, faceVline, faceNose;
    public int eyesEnlarge, eyesWidth, eyesDistance;
    public int lipsType, lipsColor, lipsSbval, lipsTeeth;
    public int blushColor, blushSbval;
    public int elensColor, elensSbval;
    public int eshadColor, eshadSbval;
    public int elineColor, elineSbval;
    public int elidColor, elidSbval;
    public int elashColor, elashSbval;
}
