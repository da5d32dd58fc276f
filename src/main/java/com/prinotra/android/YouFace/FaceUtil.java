/*
 * Reads per-face geometry out of a flat float buffer in which each face owns a 228-float block,
 * and holds fixed color palettes and point sizes converted from dp. getLandmarkOffset and
 * getFaceRect locate a face's block. The measuring methods turn landmark index pairs into averaged
 * distances, ratios and angles through MathUtil. getFacePtsExSel builds a new point list from
 * chosen and derived landmarks, and the getPtsBox overloads can bound such a list. Most methods
 * catch any exception, pass it to AppUtil.handleException and return 0, false or null, so a bad
 * face index or a short buffer yields a neutral value instead of a throw; the methods keep no
 * state between calls.
 */
package com.prinotra.android.YouFace;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.MathUtil;

public class FaceUtil {


    /**
     * These sizes are converted from dp to pixels by AppUtil.dp2Px once, when the class is
     * initialized.
     */
    public static final float pointSizeSmall = AppUtil.dp2Px(3.0f);
    public static final float pointSizeLarge = AppUtil.dp2Px(12.0f);
    public static final float pointSizeMedium = AppUtil.dp2Px(7.0f);


    /**
     * RGB palette in which Color.rgb gives each entry full alpha. The blank lines only group
     * entries visually, and indexing runs straight through all 34 of them.
     */
    public static final int[] lipColors = {
            Color.rgb(248, 37, 134),
            Color.rgb(255, 54, 154),
            Color.rgb(218, 7, 58),
            Color.rgb(225, 20, 89),
            Color.rgb(228, 80, 106),
            Color.rgb(177, 10, 117),
            Color.rgb(228, 28, 121),
            Color.rgb(217, 92, 158),
            Color.rgb(221, 112, 151),
            Color.rgb(225, 0, 14),
            Color.rgb(210, 15, 31),
            Color.rgb(230, 26, 52),
            Color.rgb(251, 85, 89),
            Color.rgb(218, 44, 67),
            Color.rgb(222, 54, 97),
            Color.rgb(212, 66, 88),

            Color.rgb(168, 25, 46),
            Color.rgb(120, 21, 85),
            Color.rgb(142, 18, 85),
            Color.rgb(174, 47, 90),
            Color.rgb(179, 49, 111),
            Color.rgb(225, 70, 124),
            Color.rgb(250, 73, 115),
            Color.rgb(220, 41, 29),
            Color.rgb(234, 68, 74),
            Color.rgb(250, 97, 83),
            Color.rgb(243, 109, 100),

            Color.rgb(79, 73, 138),
            Color.rgb(91, 50, 101),
            Color.rgb(130, 47, 37),
            Color.rgb(156, 37, 43),
            Color.rgb(180, 53, 34),
            Color.rgb(181, 83, 84),
            Color.rgb(152, 74, 98)
    };

    /**
     * Same layout as the lip palette: 17 entries, with the blank lines serving only as grouping.
     */
    public static final int[] blushColors = {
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
            Color.rgb(165, 233, 145)
    };

    public static final int[] browColors = {
            Color.rgb(0, 0, 0),
            Color.rgb(28, 13, 2),
            Color.rgb(72, 33, 74),
            Color.rgb(79, 15, 22),
            Color.rgb(66, 37, 19),
            Color.rgb(99, 47, 23),
            Color.rgb(166, 28, 60),
    };

    public static final int[] eyeshadowColors = {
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
            Color.rgb(198, 192, 165),
            Color.rgb(183, 159, 125),
            Color.rgb(169, 124, 91),
            Color.rgb(86, 93, 102),
            Color.rgb(120, 127, 149),
            Color.rgb(135, 134, 170),
            Color.rgb(204, 204, 204),
            Color.rgb(210, 188, 206),
            Color.rgb(206, 174, 179),
            Color.rgb(174, 188, 205),
    };

    public static final int[] skinToneColors = {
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
            Color.rgb(240, 200, 201),
            Color.rgb(221, 168, 160),
            Color.rgb(203, 132, 66),
            Color.rgb(189, 114, 60),
            Color.rgb(112, 65, 57),
            Color.rgb(163, 134, 106),
    };


    /**
     * Each face takes a block of 228 floats in the detection buffer: a 16-float header (face rect
     * left, top, right, bottom, then unused) and 106 landmark x,y pairs from this offset.
     */
    public static int getLandmarkOffset(int face) {
        // Example: face 2 starts at 456, so its landmarks begin at 472, and landmark 10 has its x
        // at 492 and its y at 493.
        return face * 228 + 16;
    }

    // Face rect from the header of the face's block, rounded to whole pixels
    public static Rect getFaceRect(int face, float[] pts) {
        // Reads the four header floats directly, without the exception handling the measuring
        // methods use, so a face index past the buffer throws ArrayIndexOutOfBoundsException to
        // the caller. Math.round rounds halves up, so 10.5 becomes 11 and -1.5 becomes -1.
        int base = face * 228;
        return new Rect(Math.round(pts[base]), Math.round(pts[base + 1]),
                Math.round(pts[base + 2]), Math.round(pts[base + 3]));
    }

    /**
     * The mouth counts as open when the average inner gap exceeds a quarter of the average lip
     * height. With a lip height of 20 and a gap of 6, the threshold is 5, so the result is true.
     * If both helpers fail they return 0, and 0 > 0 is false.
     */
    public static boolean isMouthOpen(int iFace, float[] landmarks) {
        try {
            float lipHeight = getLipHeight(iFace, landmarks);
            float mouthOpenHeight = getMouthOpenSz(iFace, landmarks);
            return ( mouthOpenHeight > 0.25f * lipHeight );

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    public static float getTunePtsR(int iFace, float[] landmarks) {
        float radius = 0;
        try {
            // Each face's landmarks form a block of x,y pairs starting at this offset. Landmark k
            // sits at base + 2k (x) and base + 2k + 1 (y).
            int baseIndex = getLandmarkOffset(iFace);

            // The radius is 0.32 of the distance between landmarks 63 and 71, so a distance of 50
            // px gives 16. On an exception the initial 0 is returned.
            radius = MathUtil.distance(landmarks[baseIndex + 2 * 63], landmarks[baseIndex + 2 * 63 + 1],
                    landmarks[baseIndex + 2 * 71], landmarks[baseIndex + 2 * 71 + 1]) * 0.32f;

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return radius;
    }

    public static float getMouthOpenSz(int iFace, float[] landmarks) {
        float mouthOpenHeight = 0;
        try {
            int baseIndex = getLandmarkOffset(iFace);

            PointF ptGab = new PointF();
            // Three landmark pairs, matched by position: 54 with 66, 60 with 62, and 57 with 70.
            // Their distances are summed and then divided by 3, so the result is their mean.
            int[] iUp = {54, 60, 57};
            int[] iDown = {66, 62, 70};
            for (int i = 0; i < 3; i++) {
                int p1 = iUp[i];
                int p2 = iDown[i];
                ptGab.set(landmarks[baseIndex + p1 * 2], landmarks[baseIndex + p1 * 2 + 1]);
                PointF pt2 = new PointF(landmarks[baseIndex + 2 * p2], landmarks[baseIndex + 2 * p2 + 1]);
                mouthOpenHeight += MathUtil.distance(ptGab.x, ptGab.y, pt2.x, pt2.y);
            }

            mouthOpenHeight /= 3;
        } catch (Exception e) {
            AppUtil.handleException(e);
            return 0;
        }

        return mouthOpenHeight;
    }

    public static float getLipHeight(int iFace, float[] landmarks) {

        float lipHeight = 0;
        try {
            int baseIndex = getLandmarkOffset(iFace);

            PointF ptGab = new PointF(), ptGab2 = new PointF();
            // Six pairs matched by position (64-66, 62-71, 68-70, 54-56, 53-60, 57-59). Their mean
            // distance is the lip height that isMouthOpen compares against.
            int[] iUp = {64, 62, 68, 54, 53, 57};
            int[] iDown = {66, 71, 70, 56, 60, 59};
            for (int i = 0; i < 6; i++) {
                int p1 = iUp[i];
                int p2 = iDown[i];
                ptGab.set(landmarks[baseIndex + p1 * 2], landmarks[baseIndex + p1 * 2 + 1]);
                ptGab2.set(landmarks[baseIndex + 2 * p2], landmarks[baseIndex + 2 * p2 + 1]);
                lipHeight += MathUtil.distance(ptGab.x, ptGab.y, ptGab2.x, ptGab2.y);
            }
            lipHeight /= 6;
        } catch (Exception e) {
            AppUtil.handleException(e);
            return 0;
        }
        return lipHeight;
    }

    // 양쪽 눈동자 중심점의 중점 지점에 대한 rotation 각도를 구한다.
    public static float getHairDegree(int iFace, float[] landmarks) {
        float fHairDegree = 0;
        try {
            int baseIndex = getLandmarkOffset(iFace);

            // 왼쪽 눈동자 중심점
            PointF ptLeftEyecenter = new PointF();
            // Each eye point is the midpoint of two landmarks: 33 and 40 here, and 87 and 94
            // below.
            ptLeftEyecenter.x = (landmarks[baseIndex + 2 * 33] + landmarks[baseIndex + 2 * 40]) / 2;
            ptLeftEyecenter.y = (landmarks[baseIndex + 2 * 33 + 1] + landmarks[baseIndex + 2 * 40 + 1]) / 2;
            // 오른쪽 눈동자 중심점
            PointF ptRightEyecenter = new PointF();
            ptRightEyecenter.x = (landmarks[baseIndex + 2 * 87] + landmarks[baseIndex + 2 * 94]) / 2;
            ptRightEyecenter.y = (landmarks[baseIndex + 2 * 87 + 1] + landmarks[baseIndex + 2 * 94 + 1]) / 2;
            //양쪽눈동자 중심점
            PointF ptCenter2Eye = new PointF();
            ptCenter2Eye.x = (ptLeftEyecenter.x + ptRightEyecenter.x) / 2;
            ptCenter2Eye.y = (ptLeftEyecenter.y + ptRightEyecenter.y) / 2;
            // 코 끝점
            PointF ptNose = new PointF();
            // The lower reference point is the midpoint of landmarks 60 and 62, the same pair that
            // getMouthOpenSz measures between.
            ptNose.x = (landmarks[baseIndex + 2 * 60] + landmarks[baseIndex + 2 * 62]) / 2;
            ptNose.y = (landmarks[baseIndex + 2 * 60 + 1] + landmarks[baseIndex + 2 * 62 + 1]) / 2;

            // The angle comes from MathUtil.calcDegree, taken from this lower point to the
            // midpoint between the eyes. 90 is added on return, but the exception path returns 0
            // without that offset.
            fHairDegree = MathUtil.calcDegree(ptNose.x, ptNose.y, ptCenter2Eye.x, ptCenter2Eye.y);

        } catch (Exception e) {
            AppUtil.handleException(e);
            return 0;
        }
        return fHairDegree + 90;
    }

    // 양쪽 눈썹 높이의 평균을 구한다.
    public static float getEyebrowHeight(int iFace, float[] landmarks) {
        float dist = 0;
        try {
            int baseIndex = getLandmarkOffset(iFace);

            PointF ptGab = new PointF(); PointF ptGab2 = new PointF();
            // Pairs 45-49 and 99-104; the result is the mean of their two distances.
            int[] iUp = {45, 99};
            int[] iDown = {49, 104};
            for (int i = 0; i < 2; i++) {
                int p1 = iUp[i];
                int p2 = iDown[i];
                ptGab.set(landmarks[baseIndex + p1 * 2], landmarks[baseIndex + p1 * 2 + 1]);
                ptGab2.set(landmarks[baseIndex + 2 * p2], landmarks[baseIndex + 2 * p2 + 1]);
                dist += MathUtil.distance(ptGab.x, ptGab.y, ptGab2.x, ptGab2.y);
            }
            dist /= 2;

        } catch (Exception e) {
            AppUtil.handleException(e);
            return 0;
        }
        return dist;
    }

    public static float getEyeDegree(int iFace, float[] landmarks) {
        float eyeDegree = 0;
        try {
            int baseIndex = getLandmarkOffset(iFace);

            // 왼쪽 눈동자 중심점
            PointF ptLeftEyecenter = new PointF();
            ptLeftEyecenter.x = (landmarks[baseIndex + 2 * 33] + landmarks[baseIndex + 2 * 40]) / 2;
            ptLeftEyecenter.y = (landmarks[baseIndex + 2 * 33 + 1] + landmarks[baseIndex + 2 * 40 + 1]) / 2;
            // 오른쪽 눈동자 중심점
            PointF ptRightEyecenter = new PointF();
            ptRightEyecenter.x = (landmarks[baseIndex + 2 * 87] + landmarks[baseIndex + 2 * 94]) / 2;
            ptRightEyecenter.y = (landmarks[baseIndex + 2 * 87 + 1] + landmarks[baseIndex + 2 * 94 + 1]) / 2;

            // This is the angle of the line from the first eye point to the second, as
            // MathUtil.calcDegree reports it, with no offset added. The result stays 0 if any
            // landmark read throws.
            eyeDegree = MathUtil.calcDegree(ptLeftEyecenter.x, ptLeftEyecenter.y, ptRightEyecenter.x, ptRightEyecenter.y);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return eyeDegree ;
    }

    // Collects the selected landmark points followed by points derived from landmark pairs
    public static float[] getFacePtsExSel(int iFace, float[] ff, int[] fidx, int[] fldx) {
        // fidx lists landmark indices that are copied as they are. fldx is read as triples of
        // (type, landmark p1, landmark p2), and integer division ignores any trailing entries
        // beyond a multiple of 3.
        try {
            int n_ssz = 0;
            int n_sx = (fidx == null ? 0 : fidx.length);
            int n_lsz = (fldx == null ? 0 : fldx.length / 3);

            // This first pass only sizes the output: type 5 adds four points, and every other
            // value, including unknown ones, adds one.
            for (int its = 0; its < n_lsz; its++) {
                int ty = fldx[its * 3];
                if (ty == 5)
                    n_ssz += 4;
                else
                    n_ssz++;
            }

            // Example: three selected landmarks and fldx {0,a,b, 5,c,d} give 3 + 1 + 4 = 8 points,
            // which is 16 floats. When both inputs are null or empty the size is 0, and null is
            // returned.
            int nxtsz = (n_sx + n_ssz) * 2;
            float[] dt = (nxtsz <= 0 ? null : new float[nxtsz]);
            if (dt == null)
                return null;

            int offs = getLandmarkOffset(iFace);

            // Selected landmarks fill the front of the output in fidx order.
            for (int is = 0; is < n_sx; is++) {
                int ix = 2 * is;
                int iz = fidx[is];
                dt[ix] = ff[offs + 2 * iz];
                dt[ix + 1] = ff[offs + 2 * iz + 1];
            }

            // Derived points follow the selected ones. tis counts the derived points written so
            // far, so oxs + 2*tis is the next free x slot.
            int oxs = 2 * n_sx;
            int tis = 0;

            // fcpx and fcpy live outside the loop, so a type outside 0 to 6 writes the previous
            // derived point again, or (0,0) if none came before it.
            float fcpx = 0, fcpy = 0;
            for (int its = 0; its < n_lsz; its++) {
                boolean bi4d = false;
                int ty = fldx[its * 3];
                int p1 = fldx[its * 3 + 1], p2 = fldx[its * 3 + 2];
                PointF pt1 = new PointF(ff[offs + 2 * p1], ff[offs + 2 * p1 + 1]);
                PointF pt2 = new PointF(ff[offs + 2 * p2], ff[offs + 2 * p2 + 1]);

                if (ty == 0)//center
                {
                    fcpx = (pt1.x + pt2.x) / 2;
                    fcpy = (pt1.y + pt2.y) / 2;
                } else if (ty == 1)//reversed
                {
                    // Reflects pt1 through pt2: pt1 (0,0) and pt2 (2,2) give (4,4).
                    fcpx = 2 * pt2.x - pt1.x;
                    fcpy = 2 * pt2.y - pt1.y;
                } else if (ty == 2)//left quarter
                {
                    // A quarter of the way from pt1: pt1 (0,0) and pt2 (8,0) give the midpoint
                    // (4,0), then (2,0).
                    PointF ptc = new PointF((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
                    fcpx = (ptc.x + pt1.x) / 2;
                    fcpy = (ptc.y + pt1.y) / 2;
                } else if (ty == 3)//half a segment beyond pt2
                {
                    // Reflects pt1 through pt2, then takes the midpoint of that point and pt2. For
                    // pt1 (0,0) and pt2 (8,0) this gives (16,0), then (12,0).
                    PointF ptc = new PointF(2 * pt2.x - pt1.x, 2 * pt2.y - pt1.y);
                    fcpx = (ptc.x + pt2.x) / 2;
                    fcpy = (ptc.y + pt2.y) / 2;
                } else if (ty == 4)//eighth of the way from pt1
                {
                    // Halves toward pt1 three times: pt1 (0,0) and pt2 (8,0) give (4,0), then
                    // (2,0), then (1,0).
                    PointF ptc = new PointF((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
                    PointF ptc2 = new PointF((ptc.x + pt1.x) / 2, (ptc.y + pt1.y) / 2);
                    fcpx = (ptc2.x + pt1.x) / 2;
                    fcpy = (ptc2.y + pt1.y) / 2;
                } else if (ty == 5)//4 box corner pts.
                {
                    bi4d = true;
                    // Builds a box around the midpoint. x spans gapt on each side, so the width is
                    // twice the pt1-pt2 distance, and y runs from 0.75 gapt above to 0.5 gapt
                    // below. Example: pt1 (0,0) and pt2 (4,0) give the corners (-2,-3), (6,-3),
                    // (6,2) and (-2,2), written in that order.
                    float gapt = MathUtil.distance(pt1.x, pt1.y, pt2.x, pt2.y);
                    float gup2 = gapt / 2;
                    PointF ptc = new PointF((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
                    float[] fxArr = new float[]{ptc.x - gapt, ptc.x + gapt, ptc.x + gapt, ptc.x - gapt};
                    float[] fyArr = new float[]{ptc.y - 1.5f * gup2, ptc.y - 1.5f * gup2,
                            ptc.y + gup2, ptc.y + gup2};
                    for (int ia = 0; ia < 4; ++ia) {
                        fcpx = fxArr[ia];
                        fcpy = fyArr[ia];
                        dt[oxs + 2 * tis] = fcpx;
                        dt[oxs + 2 * tis + 1] = fcpy;
                        tis++;
                    }
                } else if (ty == 6)//x of pt1, y of pt2
                {
                    fcpx = pt1.x;
                    fcpy = pt2.y;
                }

                // Type 5 has already written its four points and advanced tis, so it skips the
                // single-point write.
                if (!bi4d) {
                    dt[oxs + 2 * tis] = fcpx;
                    dt[oxs + 2 * tis + 1] = fcpy;
                    tis++;
                }
            }
            return dt;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        return null;
    }

    /**
     * Writes into outRect the bounding box of the indexed landmarks, padded by fOutLimit percent of
     * its size, half on each side. Returns 1 in every case, including after an exception, so the
     * result cannot signal failure.
     */
    public static int getPtsBox(float[] pd, int[] idx, int os, RectF outRect, float fOutLimit) {
        try {
            PointF ptGab = new PointF();
            // A null idx or pd, or an index past the end of pd, throws before any edge is written,
            // which leaves outRect unchanged.
            int sz = idx.length;
            // The first point sets every bound. With an empty idx nothing replaces the -1s, giving
            // a zero-size box at (-1,-1).
            float xmin = -1, xmax = -1;
            float ymin = -1, ymax = -1;
            float width = 0, height = 0;
            for (int i = 0; i < sz; i++) {
                int p1 = idx[i];
                // os is added as a float offset, so landmark k is read at os + 2k.
                int pp = os + 2 * p1;
                ptGab.x = pd[pp];
                ptGab.y = pd[pp + 1];

                //left
                if (i == 0 || xmin > ptGab.x)
                    xmin = ptGab.x;
                //right
                if (i == 0 || xmax < ptGab.x)
                    xmax = ptGab.x;
                //top
                if (i == 0 || ymin > ptGab.y)
                    ymin = ptGab.y;
                //bottom
                if (i == 0 || ymax < ptGab.y)
                    ymax = ptGab.y;

            }

            //width, height
            width = xmax - xmin;
            height = ymax - ymin;

            // Padding is a percentage of the unpadded size, split half before and half after. For
            // example, a width of 100 with fOutLimit 10 gives xlimit 10, left = xmin - 5 and right
            // = xmin + 105. A zero or negative fOutLimit means no padding.
            float xlimit = (fOutLimit <= 0 ? 0 : width * fOutLimit / 100);
            float ylimit = (fOutLimit <= 0 ? 0 : height * fOutLimit / 100);

            outRect.left = xmin - xlimit / 2;
            outRect.top = ymin - ylimit / 2;
            outRect.right = outRect.left + (width + xlimit);
            outRect.bottom = outRect.top + (height + ylimit);

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Computes the same padded bounding box as the indexed overload, but over every x,y pair in pd
     * starting at index 0, such as the array that getFacePtsExSel returns. An odd trailing float
     * is ignored, and the result is 1 here as well, even after an exception.
     */
    public static int getPtsBox(float[] pd, RectF outRect, float fOutLimit) {
        try {
            PointF ptGab = new PointF();
            int sz = pd.length / 2;
            float xmin = -1, xmax = -1;
            float ymin = -1, ymax = -1;
            float width = 0, height = 0;
            for (int i = 0; i < sz; i++) {
                int pp = 2 * i;
                ptGab.x = pd[pp];
                ptGab.y = pd[pp + 1];

                //left
                if (i == 0 || xmin > ptGab.x)
                    xmin = ptGab.x;
                //right
                if (i == 0 || xmax < ptGab.x)
                    xmax = ptGab.x;
                //top
                if (i == 0 || ymin > ptGab.y)
                    ymin = ptGab.y;
                //bottom
                if (i == 0 || ymax < ptGab.y)
                    ymax = ptGab.y;

            }

            //width, height
            width = xmax - xmin;
            height = ymax - ymin;

            float xlimit = (fOutLimit <= 0 ? 0 : width * fOutLimit / 100);
            float ylimit = (fOutLimit <= 0 ? 0 : height * fOutLimit / 100);

            // Each edge and the padded size are cast to int, which truncates toward zero. For
            // example, xmin 10.7 with xlimit 1 gives a left edge of 10, while -0.5 gives 0. The
            // right edge is the truncated left edge plus the truncated padded width.
            outRect.left = (int) (xmin - xlimit / 2);
            outRect.top = (int) (ymin - ylimit / 2);
            outRect.right = outRect.left + (int) (width + xlimit);
            outRect.bottom = outRect.top + (int) (height + ylimit);

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
}
