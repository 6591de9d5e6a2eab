/*
 * Defines fixed int identifiers in nested classes such as AttrIds and ViewIds, plus a Styleable
 * class of int arrays. Nothing here computes anything or holds changing state; each field is a
 * static final constant, and the nested classes only group them. The arrays tie the parts
 * together: most of their entries repeat AttrIds values, and each array is followed by constants
 * giving the position of every entry. An entry is therefore addressed by its group and an index
 * constant rather than by its identifier.
 */
package app.events;

/**
 * The int fields are compile-time constants, so javac copies their values into any class that
 * reads them. A changed value reaches a caller only after that caller is recompiled.
 */
public final class ResourceIds {
    /**
     * These values reappear inside the Styleable arrays: a and b are exactly the two entries of
     * attrsGroup0, and i through o are the seven entries of attrsGroup4 in order. Changing one of
     * them here without changing the matching array entry leaves the two out of step.
     */
    public static final class AttrIds {
        public static final int a = 2130968611;
        public static final int b = 2130968613;
        public static final int c = 2130968621;
        public static final int d = 2130968623;
        public static final int e = 2130968659;
        public static final int f = 2130968719;
        public static final int g = 2130968720;
        public static final int h = 2130968722;
        public static final int i = 2130968724;
        public static final int j = 2130968725;
        public static final int k = 2130968726;
        public static final int l = 2130968727;
        public static final int m = 2130968728;
        public static final int n = 2130968729;
        public static final int o = 2130968730;
        public static final int p = 2130968731;
        public static final int q = 2130968732;
        public static final int r = 2130968733;
        public static final int s = 2130968788;
        /**
         * t appears only in attrsGroup10, at index 0.
         */
        public static final int t = 2130968798;
        public static final int u = 2130968806;
        public static final int v = 2130968811;
        public static final int w = 2130968828;
        public static final int x = 2130968829;
        public static final int y = 2130968833;
        public static final int z = 2130968853;
        public static final int A = 2130968854;
        public static final int B = 2130968855;
        public static final int C = 2130968856;
        /**
         * D is the last entry of attrsGroup5, at index 9, after the five smaller values and h, p,
         * q and r.
         */
        public static final int D = 2130968916;
    }

    /**
     * None of the colour, dimension, drawable, layout, string, style, theme or view values appears
     * in any Styleable array, so they can change without renumbering anything there.
     */
    public static final class ColorIds {
        public static final int a = 2131099675;
        public static final int b = 2131099676;
        public static final int c = 2131099728;
        public static final int d = 2131099729;
        public static final int e = 2131099740;
        public static final int f = 2131099742;
    }

    /**
     * a through g and h through v form two runs of consecutive values: 2131165269 to 2131165275,
     * and 2131165326 to 2131165340.
     */
    public static final class DimenIds {
        public static final int a = 2131165269;
        public static final int b = 2131165270;
        public static final int c = 2131165271;
        public static final int d = 2131165272;
        public static final int e = 2131165273;
        public static final int f = 2131165274;
        public static final int g = 2131165275;
        public static final int h = 2131165326;
        public static final int i = 2131165327;
        public static final int j = 2131165328;
        public static final int k = 2131165329;
        public static final int l = 2131165330;
        public static final int m = 2131165331;
        public static final int n = 2131165332;
        public static final int o = 2131165333;
        public static final int p = 2131165334;
        public static final int q = 2131165335;
        public static final int r = 2131165336;
        public static final int s = 2131165337;
        public static final int t = 2131165338;
        public static final int u = 2131165339;
        public static final int v = 2131165340;
    }

    /**
     * The twelve values run without gaps from 2131230910 for a to 2131230921 for l, so each
     * constant equals a plus its letter's position.
     */
    public static final class DrawableIds {
        public static final int a = 2131230910;
        public static final int b = 2131230911;
        public static final int c = 2131230912;
        public static final int d = 2131230913;
        public static final int e = 2131230914;
        public static final int f = 2131230915;
        public static final int g = 2131230916;
        public static final int h = 2131230917;
        public static final int i = 2131230918;
        public static final int j = 2131230919;
        public static final int k = 2131230920;
        public static final int l = 2131230921;
    }

    public static final class LayoutIds {
        public static final int a = 2131427334;
    }

    public static final class StringIds {
        public static final int a = 2131558432;
        public static final int b = 2131558444;
        public static final int c = 2131558445;
        public static final int d = 2131558452;
        public static final int e = 2131558453;
        public static final int f = 2131558457;
        public static final int g = 2131558458;
    }

    public static final class StyleIds {
        public static final int a = 2131886182;
    }

    public static final class ThemeIds {
        public static final int a = 2131951888;
        public static final int b = 2131951889;
        public static final int c = 2131951891;
        public static final int d = 2131951894;
        public static final int e = 2131951896;
        public static final int f = 2131952005;
        public static final int g = 2131952006;
    }

    /**
     * Names run a to z, then A to Z, then a0 to x0 once single letters are used up. a through G
     * hold consecutive values from 2131361798 to 2131361830; after that the values skip ahead with
     * gaps.
     */
    public static final class ViewIds {
        public static final int a = 2131361798;
        public static final int b = 2131361799;
        public static final int c = 2131361800;
        public static final int d = 2131361801;
        public static final int e = 2131361802;
        public static final int f = 2131361803;
        public static final int g = 2131361804;
        public static final int h = 2131361805;
        public static final int i = 2131361806;
        public static final int j = 2131361807;
        public static final int k = 2131361808;
        public static final int l = 2131361809;
        public static final int m = 2131361810;
        public static final int n = 2131361811;
        public static final int o = 2131361812;
        public static final int p = 2131361813;
        public static final int q = 2131361814;
        public static final int r = 2131361815;
        public static final int s = 2131361816;
        public static final int t = 2131361817;
        public static final int u = 2131361818;
        public static final int v = 2131361819;
        public static final int w = 2131361820;
        public static final int x = 2131361821;
        public static final int y = 2131361822;
        public static final int z = 2131361823;
        public static final int A = 2131361824;
        public static final int B = 2131361825;
        public static final int C = 2131361826;
        public static final int D = 2131361827;
        public static final int E = 2131361828;
        public static final int F = 2131361829;
        public static final int G = 2131361830;
        public static final int H = 2131361839;
        public static final int I = 2131361841;
        public static final int J = 2131361842;
        public static final int K = 2131361848;
        public static final int L = 2131361849;
        public static final int M = 2131361855;
        public static final int N = 2131361859;
        public static final int O = 2131361862;
        public static final int P = 2131361879;
        public static final int Q = 2131361891;
        public static final int R = 2131361953;
        public static final int S = 2131361960;
        public static final int T = 2131361961;
        public static final int U = 2131361969;
        public static final int V = 2131361970;
        public static final int W = 2131361976;
        public static final int X = 2131361977;
        public static final int Y = 2131361980;
        public static final int Z = 2131361981;
        public static final int a0 = 2131361991;
        public static final int b0 = 2131361992;
        public static final int c0 = 2131361993;
        public static final int d0 = 2131361994;
        public static final int e0 = 2131362006;
        public static final int f0 = 2131362007;
        public static final int g0 = 2131362009;
        /**
         * h0 through v0 are again consecutive, from 2131362048 to 2131362062.
         */
        public static final int h0 = 2131362048;
        public static final int i0 = 2131362049;
        public static final int j0 = 2131362050;
        public static final int k0 = 2131362051;
        public static final int l0 = 2131362052;
        public static final int m0 = 2131362053;
        public static final int n0 = 2131362054;
        public static final int o0 = 2131362055;
        public static final int p0 = 2131362056;
        public static final int q0 = 2131362057;
        public static final int r0 = 2131362058;
        public static final int s0 = 2131362059;
        public static final int t0 = 2131362060;
        public static final int u0 = 2131362061;
        public static final int v0 = 2131362062;
        public static final int w0 = 2131362070;
        public static final int x0 = 2131362071;
    }

    // Attribute arrays, each followed by the index of every entry in it.
    public static final class Styleable {
        /**
         * Each index constant equals its own position in the array it follows. Inserting or
         * removing an entry therefore shifts every later position, and those constants have to be
         * renumbered with it. Here the entries are AttrIds.a and AttrIds.b, so
         * attrsGroup0[attrsGroup0Index1] yields 2130968613.
         */
        public static final int[] attrsGroup0 = { 2130968611, 2130968613 };
        public static final int attrsGroup0Index0 = 0;
        public static final int attrsGroup0Index1 = 1;

        /**
         * A one-entry array holding AttrIds.d; attrsGroup1Index0 is its only valid index.
         */
        public static final int[] attrsGroup1 = { 2130968623 };
        public static final int attrsGroup1Index0 = 0;

        /**
         * Holds AttrIds.v and AttrIds.y. The values between them belong to w and x, which sit in
         * attrsGroup8 instead.
         */
        public static final int[] attrsGroup2 = { 2130968811, 2130968833 };
        public static final int attrsGroup2Index0 = 0;
        public static final int attrsGroup2Index1 = 1;

        /**
         * Values in every array rise in ascending order. Here the three smaller values, which have
         * no AttrIds constant, come before AttrIds.c and 2130968753, which also has no AttrIds
         * constant.
         */
        public static final int[] attrsGroup3 = { 16843173, 16843551, 16844359, 2130968621, 2130968753 };
        public static final int attrsGroup3Index0 = 0;
        public static final int attrsGroup3Index1 = 1;
        public static final int attrsGroup3Index2 = 2;
        public static final int attrsGroup3Index3 = 3;
        public static final int attrsGroup3Index4 = 4;

        /**
         * Seven consecutive values, AttrIds.i through AttrIds.o, so each index constant counts
         * letters from i. For example, attrsGroup4Index3 reads l.
         */
        public static final int[] attrsGroup4 = {
                2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730
        };
        public static final int attrsGroup4Index0 = 0;
        public static final int attrsGroup4Index1 = 1;
        public static final int attrsGroup4Index2 = 2;
        public static final int attrsGroup4Index3 = 3;
        public static final int attrsGroup4Index4 = 4;
        public static final int attrsGroup4Index5 = 5;
        public static final int attrsGroup4Index6 = 6;

        /**
         * The first five entries have no AttrIds counterpart. Index 5 holds AttrIds.h, indices 6
         * to 8 hold p, q and r, and index 9 holds D.
         */
        public static final int[] attrsGroup5 = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130968722, 2130968731, 2130968732, 2130968733, 2130968916
        };
        public static final int attrsGroup5Index0 = 0;
        public static final int attrsGroup5Index1 = 1;
        public static final int attrsGroup5Index2 = 2;
        public static final int attrsGroup5Index3 = 3;
        public static final int attrsGroup5Index4 = 4;
        public static final int attrsGroup5Index5 = 5;
        public static final int attrsGroup5Index6 = 6;
        public static final int attrsGroup5Index7 = 7;
        public static final int attrsGroup5Index8 = 8;
        public static final int attrsGroup5Index9 = 9;

        /**
         * Twelve entries, none of them an AttrIds value. attrsGroup6Index11 is the highest valid
         * index; any index of 12 or above throws ArrayIndexOutOfBoundsException.
         */
        public static final int[] attrsGroup6 = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
        public static final int attrsGroup6Index0 = 0;
        public static final int attrsGroup6Index1 = 1;
        public static final int attrsGroup6Index2 = 2;
        public static final int attrsGroup6Index3 = 3;
        public static final int attrsGroup6Index4 = 4;
        public static final int attrsGroup6Index5 = 5;
        public static final int attrsGroup6Index6 = 6;
        public static final int attrsGroup6Index7 = 7;
        public static final int attrsGroup6Index8 = 8;
        public static final int attrsGroup6Index9 = 9;
        public static final int attrsGroup6Index10 = 10;
        public static final int attrsGroup6Index11 = 11;

        /**
         * 16843173 also opens attrsGroup3, where it likewise sits at index 0.
         */
        public static final int[] attrsGroup7 = { 16843173, 16844052 };
        public static final int attrsGroup7Index0 = 0;
        public static final int attrsGroup7Index1 = 1;

        /**
         * Holds AttrIds.u, w and x at indices 0 to 2.
         */
        public static final int[] attrsGroup8 = { 2130968806, 2130968828, 2130968829 };
        public static final int attrsGroup8Index0 = 0;
        public static final int attrsGroup8Index1 = 1;
        public static final int attrsGroup8Index2 = 2;

        /**
         * Holds AttrIds.e, f and g, then z, A, B and C, so attrsGroup9Index3 reads z.
         */
        public static final int[] attrsGroup9 = {
                2130968659, 2130968719, 2130968720, 2130968853, 2130968854, 2130968855, 2130968856
        };
        public static final int attrsGroup9Index0 = 0;
        public static final int attrsGroup9Index1 = 1;
        public static final int attrsGroup9Index2 = 2;
        public static final int attrsGroup9Index3 = 3;
        public static final int attrsGroup9Index4 = 4;
        public static final int attrsGroup9Index5 = 5;
        public static final int attrsGroup9Index6 = 6;

        /**
         * z, A, B and C also appear here, but one place after t rather than after e, f and g. z is
         * read with attrsGroup10Index1 in this array and with attrsGroup9Index3 in the previous
         * one, so an index constant is only valid for its own group.
         */
        public static final int[] attrsGroup10 = {
                2130968798, 2130968853, 2130968854, 2130968855, 2130968856
        };
        public static final int attrsGroup10Index0 = 0;
        public static final int attrsGroup10Index1 = 1;
        public static final int attrsGroup10Index2 = 2;
        public static final int attrsGroup10Index3 = 3;
        public static final int attrsGroup10Index4 = 4;
    }
}
