package com.prinotra.android.YouFace;

/**
 * Non-final static ints. Readers see the current value, and any code may reassign one. The hex in
 * each name equals its value, for example 0x7f080054 = 2131230804. Consecutive names therefore
 * differ by the same amount as their values: 0x...54 to 0x...56 is 2131230804 to 2131230806. Keep
 * the name and value in step if either changes.
 */
public abstract class ResourceIds2 {
    // each name carries the resource id it holds
    public static int res7f080054 = 2131230804;
    public static int res7f080056 = 2131230806;
    public static int res7f080057 = 2131230807;
    public static int res7f080058 = 2131230808;
    public static int res7f080059 = 2131230809;
    public static int res7f08005a = 2131230810;
    public static int res7f08005c = 2131230812;
    public static int res7f080062 = 2131230818;
    public static int res7f080065 = 2131230821;
    public static int res7f08006a = 2131230826;
    public static int res7f08006b = 2131230827;
    public static int res7f080070 = 2131230832;
    public static int res7f080071 = 2131230833;
    public static int res7f080080 = 2131230848;
    public static int res7f080081 = 2131230849;
    public static int res7f080082 = 2131230850;
    public static int res7f080084 = 2131230852;
    public static int res7f080086 = 2131230854;
    public static int res7f080087 = 2131230855;
    public static int res7f080089 = 2131230857;
    public static int res7f08008f = 2131230863;
    public static int res7f080091 = 2131230865;
    public static int res7f080096 = 2131230870;
    public static int res7f080097 = 2131230871;
    public static int res7f08009d = 2131230877;
    public static int res7f08009f = 2131230879;

    public static int res7f0800c4 = 2131230916;
    public static int res7f0800c7 = 2131230919;
    public static int res7f0800c9 = 2131230921;
    public static int res7f0800ca = 2131230922;
    public static int res7f0800cb = 2131230923;
    public static int res7f0800cc = 2131230924;
    public static int res7f0800cd = 2131230925;
    public static int res7f0800d8 = 2131230936;
    public static int res7f0800d9 = 2131230937;
    public static int res7f0800da = 2131230938;
    public static int res7f0800db = 2131230939;
    public static int res7f0800dc = 2131230940;
    public static int res7f0800ea = 2131230954;
    public static int res7f0800f5 = 2131230965;
    public static int res7f0800f7 = 2131230967;
    public static int res7f0800fd = 2131230973;
    public static int res7f0800fe = 2131230974;
    public static int res7f0800ff = 2131230975;
    public static int res7f080106 = 2131230982;
    public static int res7f080107 = 2131230983;
    public static int res7f080108 = 2131230984;
    public static int res7f080109 = 2131230985;
    public static int res7f08010a = 2131230986;
    public static int res7f08010b = 2131230987;
    public static int res7f08010c = 2131230988;
    public static int res7f08010d = 2131230989;

    public static int res7f08010e = 2131230990;
    public static int res7f08010f = 2131230991;
    public static int res7f080112 = 2131230994;
    public static int res7f080113 = 2131230995;
    public static int res7f080115 = 2131230997;
    public static int res7f080116 = 2131230998;
    public static int res7f080120 = 2131231008;
    public static int res7f080136 = 2131231030;
    public static int res7f080137 = 2131231031;
    public static int res7f080138 = 2131231032;
    public static int res7f080139 = 2131231033;
    public static int res7f08013a = 2131231034;
    public static int res7f08013b = 2131231035;
    public static int res7f080146 = 2131231046;
    public static int res7f08014a = 2131231050;
    public static int res7f08014c = 2131231052;
    public static int res7f08014d = 2131231053;
    public static int res7f08015a = 2131231066;
    public static int res7f08015c = 2131231068;
    /**
     * This name breaks the hex pattern. By that rule its value 2131231070 equals 0x7f08015e.
     * HairDyeController uses it as the icon for the value row it shows for palette mode.
     */
    public static int valueRowIcon = 2131231070;
    public static int res7f080161 = 2131231073;
    public static int res7f080162 = 2131231074;
    public static int res7f080177 = 2131231095;
    public static int res7f080179 = 2131231097;
    public static int res7f08017c = 2131231100;
    public static int res7f080181 = 2131231105;

    public static int res7f080182 = 2131231106;
    public static int res7f080185 = 2131231109;
    public static int res7f08018a = 2131231114;
    public static int res7f080191 = 2131231121;
    public static int res7f080192 = 2131231122;
    public static int res7f080196 = 2131231126;
    public static int res7f080199 = 2131231129;
    public static int res7f08019a = 2131231130;
    public static int res7f08019b = 2131231131;
    public static int res7f08019d = 2131231133;
    public static int res7f08019e = 2131231134;
    public static int res7f08019f = 2131231135;
    public static int res7f0801a1 = 2131231137;
    public static int res7f0801a2 = 2131231138;
    public static int res7f0801a3 = 2131231139;
    public static int res7f0801a4 = 2131231140;
    public static int res7f0801a5 = 2131231141;
    public static int res7f0801ac = 2131231148;
    public static int res7f0801b1 = 2131231153;
    public static int res7f0801b6 = 2131231158;
    public static int res7f0801be = 2131231166;
    public static int res7f0801ce = 2131231182;
    public static int res7f0801cf = 2131231183;
    public static int res7f0801d0 = 2131231184;
    public static int res7f0801d1 = 2131231185;
    public static int res7f0801d3 = 2131231187;

    public static int res7f0801d4 = 2131231188;
    public static int res7f0801d5 = 2131231189;
    public static int res7f0801d6 = 2131231190;
    public static int res7f0801d7 = 2131231191;
    public static int res7f0801d8 = 2131231192;
    public static int res7f0801d9 = 2131231193;
    public static int res7f0801da = 2131231194;
    public static int res7f0801dd = 2131231197;
    public static int res7f0801de = 2131231198;
    public static int res7f0801df = 2131231199;
    public static int res7f0801e0 = 2131231200;
    public static int res7f0801e9 = 2131231209;
    public static int res7f0801ea = 2131231210;
    public static int res7f0801eb = 2131231211;
    public static int res7f0801ec = 2131231212;
    public static int res7f0801ee = 2131231214;
    public static int res7f0801ef = 2131231215;
    public static int res7f0801f4 = 2131231220;
    public static int res7f0801f8 = 2131231224;
    public static int res7f0801f9 = 2131231225;
    public static int res7f0801fa = 2131231226;
    public static int res7f0801fc = 2131231228;
    public static int res7f0801fd = 2131231229;


}
