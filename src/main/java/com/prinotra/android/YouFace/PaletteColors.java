/*
 * Defines shared drawing constants: three margins converted from dp to pixels when the class
 * loads, and five fixed color lists. The lists are filled in the static block as ARGB ints through
 * Color.rgb, which always sets alpha to 255, so every entry is fully opaque. HairDyeController
 * reads HAIR_PALETTE in two ways: directly by a 0-based color index, and through a 1-based palette
 * index where 0 means no entry.
 */
package com.prinotra.android.YouFace;

import android.graphics.Color;

import com.prinotra.android.libapi.AppUtil;

public abstract class PaletteColors {
    /**
     * Converted once during class initialization, so these hold pixel values for 3, 7 and 12 dp at
     * the density seen at that moment.
     */
    public static final float SMALL_MARGIN = AppUtil.dp2Px(3.0f);
    public static final float MEDIUM_MARGIN = AppUtil.dp2Px(7.0f);
    public static final float LARGE_MARGIN = AppUtil.dp2Px(12.0f);

    /**
     * Declared without initializers; each is a blank final assigned exactly once in the static
     * block below.
     */
    public static final int[] PINK_PALETTE;
    public static final int[] LIGHT_PALETTE;
    public static final int[] DARK_PALETTE;
    public static final int[] HAIR_PALETTE;
    public static final int[] SKIN_PALETTE;

    static {
        // 34 entries, listed one Color.rgb call per line.
        PINK_PALETTE = new int[]{
                Color.rgb(255, 22, 149),
                Color.rgb(225, 21, 132),
                Color.rgb(248, 37, 134),
                Color.rgb(255, 62, 160),
                Color.rgb(252, 15, 192),
                Color.rgb(255, 93, 205),
                Color.rgb(255, 110, 200),
                Color.rgb(180, 20, 160),
                Color.rgb(238, 39, 254),
                Color.rgb(255, 95, 255),
                Color.rgb(255, 110, 255),
                Color.rgb(255, 125, 250),
                Color.rgb(177, 10, 117),
                Color.rgb(217, 92, 158),
                Color.rgb(221, 112, 151),
                Color.rgb(218, 7, 58),
                Color.rgb(225, 20, 89),
                Color.rgb(228, 80, 106),
                Color.rgb(210, 15, 31),
                Color.rgb(230, 26, 52),
                Color.rgb(251, 85, 89),
                Color.rgb(120, 21, 85),
                Color.rgb(142, 18, 85),
                Color.rgb(174, 47, 90),
                Color.rgb(179, 49, 111),
                Color.rgb(225, 70, 124),
                Color.rgb(250, 73, 115),
                Color.rgb(79, 73, 138),
                Color.rgb(91, 50, 101),
                Color.rgb(130, 47, 37),
                Color.rgb(156, 37, 43),
                Color.rgb(180, 53, 34),
                Color.rgb(181, 83, 84),
                Color.rgb(152, 74, 98),
        };

        // 17 entries; the blank lines inside the initializer are spacing only, and the trailing
        // comma is legal Java.
        LIGHT_PALETTE = new int[]{
                Color.rgb(254, 61, 106),
                Color.rgb(253, 150, 128),
                Color.rgb(254, 63, 49),
                Color.rgb(254, 50, 168),
                Color.rgb(254, 123, 59),
                Color.rgb(254, 60, 60),
                Color.rgb(254, 68, 139),
                Color.rgb(254, 152, 204),
                Color.rgb(209, 145, 159),


                Color.rgb(246, 129, 182),
                Color.rgb(255, 176, 195),
                Color.rgb(223, 182, 162),
                Color.rgb(244, 195, 181),
                Color.rgb(207, 176, 210),
                Color.rgb(219, 127, 248),
                Color.rgb(128, 207, 248),
                Color.rgb(165, 233, 145),



        };
        // Seven entries, each named by the comment beside it.
        DARK_PALETTE = new int[]{
                Color.rgb(0, 0, 0), // black
                Color.rgb(28, 13, 2), // dark brown
                Color.rgb(72, 33, 74), // dark purple
                Color.rgb(79, 15, 22), // red brown
                Color.rgb(66, 37, 19), // brown
                Color.rgb(99, 47, 23), // light brown
                Color.rgb(166, 28, 60) // red wine
        };

        // 64 entries. Entry 0 is the fallback returned by getSelectedColor, and palette index n
        // reads entry n-1, so valid palette indexes run from 1 to 64.
        HAIR_PALETTE = new int[]{
                Color.rgb(13, 115, 216),
                Color.rgb(83, 107, 205),
                Color.rgb(28, 46, 144),
                Color.rgb(110, 34, 182),
                Color.rgb(132, 76, 212),
                Color.rgb(215, 89, 212),
                Color.rgb(235, 106, 167),
                Color.rgb(206, 56, 85),
                Color.rgb(252, 62, 106),
                Color.rgb(74, 45, 89),
                Color.rgb(131, 72, 104),
                Color.rgb(210, 105, 164),
                Color.rgb(231, 164, 85),
                Color.rgb(206, 101, 43),
                Color.rgb(212, 115, 83),
                Color.rgb(216, 225, 48),
                Color.rgb(196, 220, 110),
                Color.rgb(80, 217, 149),
                Color.rgb(88, 183, 149),
                Color.rgb(128, 211, 159),
                Color.rgb(83, 207, 207),
                Color.rgb(70, 176, 190),
                Color.rgb(63, 146, 186),
                Color.rgb(143, 112, 188),
                Color.rgb(117, 54, 124),
                Color.rgb(102, 67, 147),
                Color.rgb(210, 160, 198),
                Color.rgb(255, 176, 219),
                Color.rgb(239, 102, 184),
                Color.rgb(204, 84, 130),
                Color.rgb(198, 57, 153),
                Color.rgb(230, 220, 208),
                Color.rgb(236, 204, 212),
                Color.rgb(190, 215, 255),
                Color.rgb(147, 122, 176),
                Color.rgb(132, 149, 209),
                Color.rgb(182, 169, 219),
                Color.rgb(183, 127, 156),
                Color.rgb(222, 139, 158),
                Color.rgb(212, 151, 176),
                Color.rgb(210, 103, 104),
                Color.rgb(222, 173, 116),
                Color.rgb(220, 195, 146),
                Color.rgb(141, 197, 224),
                Color.rgb(69, 154, 173),
                Color.rgb(174, 216, 204),
                Color.rgb(110, 210, 176),
                Color.rgb(119, 192, 127),
                Color.rgb(160, 191, 123),
                Color.rgb(206, 214, 123),
                Color.rgb(182, 181, 138),
                Color.rgb(105, 125, 86),
                Color.rgb(123, 153, 91),
                Color.rgb(191, 220, 179),
                Color.rgb(198, 192, 165), // dark champagne
                Color.rgb(183, 159, 125), // champagne
                Color.rgb(169, 124, 91), // golden brown
                Color.rgb(86, 93, 102), // Magnesium Grey
                Color.rgb(120, 127, 149), // Battleship Grey
                Color.rgb(135, 134, 170), // Cloudy Blue
                Color.rgb(204, 204, 204), // Pastel Grey
                Color.rgb(210, 188, 206), // Pastel Mauve
                Color.rgb(206, 174, 179),
                Color.rgb(174, 188, 205), // Pastel Slate
        };

        // 20 entries; two carry comments naming their shade.
        SKIN_PALETTE = new int[]{
                Color.rgb(255, 223, 196),
                Color.rgb(240, 213, 190),
                Color.rgb(238, 206, 179),
                Color.rgb(225, 184, 153),
                Color.rgb(229, 194, 152),
                Color.rgb(255, 220, 178),
                Color.rgb(229, 184, 143),
                Color.rgb(229, 160, 115),
                Color.rgb(231, 158, 109),
                Color.rgb(219, 144, 101),
                Color.rgb(206, 150, 124),
                Color.rgb(198, 120, 86),
                Color.rgb(186, 108, 73),
                Color.rgb(165, 114, 87),
                Color.rgb(240, 200, 201), // light pink
                Color.rgb(221, 168, 160),
                Color.rgb(203, 132, 66),
                Color.rgb(189, 114, 60),
                Color.rgb(112, 65, 57), // dark brown
                Color.rgb(163, 134, 106)
        };
    }
}
