/*
 * Pairs fixed integer arrays with named positions into them, so code can pick one entry of an
 * array through a constant instead of a bare number. Each index constant is meaningful only
 * against the array its name points to, and the same value can sit at different positions in
 * different arrays. The class holds static data only, and its private constructor keeps it from
 * being instantiated.
 */
package app.resources;

public final class StyleableIds {
    /*
     * Attribute id arrays of declared styleables. Each styleableNIndexM
     * holds the position of an attribute within the array styleableN.
     */
    public static final int styleable5Index2 = 2;
    /**
     * styleable15 has 121 entries, so valid positions run from 0 to 120. Here 113 selects the
     * 114th entry. Its named positions are 0, 1, 80 and 110 to 120, which leaves 2 to 79 and 81 to
     * 109 without a constant.
     */
    public static final int styleable15Index113 = 113;
    /**
     * styleable30 has 23 entries, and its constants Index0 to Index22 name every position in it.
     */
    public static final int styleable30Index6 = 6;
    /**
     * styleable36 has five entries, and its constants Index0 to Index4 cover all of them.
     */
    public static final int styleable36Index4 = 4;
    /**
     * styleable41 has 29 entries. Its constants name position 0 and positions 2 to 28, so position
     * 1 has no name.
     */
    public static final int styleable41Index22 = 22;
    /**
     * The index fields are interleaved across arrays instead of grouped by array. Each one is a
     * constant expression, so declaration order has no effect on any value, and a new index can go
     * anywhere in the list.
     */
    public static final int styleable5Index3 = 3;
    public static final int styleable15Index114 = 114;
    public static final int styleable30Index7 = 7;
    public static final int styleable41Index23 = 23;
    /**
     * styleable5Index4 and styleable1Index26 reach the same value, 2130968974: it sits at position
     * 4 in styleable5 and at position 26 in styleable1. This shows that an index constant must be
     * used only with its own array.
     */
    public static final int styleable5Index4 = 4;
    public static final int styleable15Index115 = 115;
    public static final int styleable30Index8 = 8;
    public static final int styleable41Index24 = 24;
    public static final int styleable5Index5 = 5;
    public static final int styleable15Index116 = 116;
    public static final int styleable30Index9 = 9;
    public static final int styleable41Index25 = 25;
    public static final int styleable15Index117 = 117;
    public static final int styleable30Index10 = 10;
    /**
     * styleable39 has 14 entries, and its constants Index0 to Index13 cover every position.
     */
    public static final int styleable39Index0 = 0;
    public static final int styleable41Index26 = 26;
    /**
     * styleable6 has two entries, and both positions are named.
     */
    public static final int styleable6Index0 = 0;
    public static final int styleable15Index118 = 118;
    public static final int styleable30Index11 = 11;
    public static final int styleable39Index1 = 1;
    public static final int styleable41Index27 = 27;
    public static final int styleable6Index1 = 1;
    public static final int styleable15Index119 = 119;
    public static final int styleable30Index12 = 12;
    public static final int styleable39Index2 = 2;
    public static final int styleable41Index28 = 28;
    public static final int styleable15Index120 = 120;
    public static final int styleable30Index13 = 13;
    public static final int styleable39Index3 = 3;
    /**
     * styleable7 has eight entries, and its constants Index0 to Index7 name all of them.
     */
    public static final int styleable7Index0 = 0;
    public static final int styleable30Index14 = 14;
    public static final int styleable39Index4 = 4;
    /**
     * styleable42 has five entries but only positions 0 and 4 are named. Index4 is its last
     * element.
     */
    public static final int styleable42Index0 = 0;
    public static final int styleable7Index1 = 1;
    /**
     * styleable16 holds a single entry, so Index0 is its only valid position.
     */
    public static final int styleable16Index0 = 0;
    public static final int styleable30Index15 = 15;
    public static final int styleable39Index5 = 5;
    public static final int styleable42Index4 = 4;
    public static final int styleable7Index2 = 2;
    public static final int styleable30Index16 = 16;
    public static final int styleable39Index6 = 6;
    public static final int styleable7Index3 = 3;
    public static final int styleable30Index17 = 17;
    public static final int styleable39Index7 = 7;
    /**
     * styleable43 has three entries, all named by Index0 to Index2.
     */
    public static final int styleable43Index0 = 0;
    public static final int styleable7Index4 = 4;
    /**
     * styleable18 has three entries, all named by Index0 to Index2.
     */
    public static final int styleable18Index0 = 0;
    public static final int styleable30Index18 = 18;
    public static final int styleable39Index8 = 8;
    public static final int styleable43Index1 = 1;
    public static final int styleable7Index5 = 5;
    public static final int styleable18Index1 = 1;
    public static final int styleable30Index19 = 19;
    public static final int styleable39Index9 = 9;
    public static final int styleable43Index2 = 2;
    public static final int styleable7Index6 = 6;
    public static final int styleable18Index2 = 2;
    public static final int styleable30Index20 = 20;
    public static final int styleable39Index10 = 10;
    public static final int styleable7Index7 = 7;
    public static final int styleable30Index21 = 21;
    public static final int styleable39Index11 = 11;
    /**
     * styleable44 has three entries, all named by Index0 to Index2.
     */
    public static final int styleable44Index0 = 0;
    public static final int styleable30Index22 = 22;
    public static final int styleable39Index12 = 12;
    public static final int styleable44Index1 = 1;
    public static final int styleable39Index13 = 13;
    public static final int styleable44Index2 = 2;
    /**
     * styleable31 has nine entries. Only positions 1, 5, 7 and 8 are named, and 8 is the last.
     */
    public static final int styleable31Index1 = 1;
    public static final int styleable31Index5 = 5;
    /**
     * styleable40 has 13 entries. Positions 0 to 3 and 6 to 12 are named, and 4 and 5 are not.
     */
    public static final int styleable40Index0 = 0;
    /**
     * styleable11 has four entries. Positions 1 to 3 are named, and position 0 has no constant.
     */
    public static final int styleable11Index1 = 1;
    public static final int styleable31Index7 = 7;
    public static final int styleable40Index1 = 1;
    public static final int styleable11Index2 = 2;
    public static final int styleable31Index8 = 8;
    public static final int styleable40Index2 = 2;
    public static final int styleable11Index3 = 3;
    public static final int styleable40Index3 = 3;
    /**
     * styleable26 has nine entries, and its constants Index0 to Index8 cover all of them.
     */
    public static final int styleable26Index0 = 0;
    /**
     * styleable32 has three entries. Only positions 0 and 2 are named.
     */
    public static final int styleable32Index0 = 0;
    public static final int styleable40Index6 = 6;
    /**
     * styleable12 has four entries, all named by Index0 to Index3.
     */
    public static final int styleable12Index0 = 0;
    public static final int styleable26Index1 = 1;
    public static final int styleable32Index2 = 2;
    public static final int styleable40Index7 = 7;
    public static final int styleable12Index1 = 1;
    public static final int styleable26Index2 = 2;
    public static final int styleable40Index8 = 8;
    public static final int styleable12Index2 = 2;
    public static final int styleable26Index3 = 3;
    public static final int styleable40Index9 = 9;
    /**
     * styleable1 has 29 entries. Its named positions are 0 to 3, 7, 9, 10, 12 to 15, 17, 20, 22
     * and 25 to 28. Index28 selects the final element, 2130969053.
     */
    public static final int styleable1Index0 = 0;
    public static final int styleable12Index3 = 3;
    public static final int styleable26Index4 = 4;
    /**
     * styleable34 has two entries, and both are named.
     */
    public static final int styleable34Index0 = 0;
    public static final int styleable40Index10 = 10;
    public static final int styleable1Index1 = 1;
    public static final int styleable26Index5 = 5;
    public static final int styleable34Index1 = 1;
    public static final int styleable40Index11 = 11;
    public static final int styleable1Index2 = 2;
    /**
     * styleable13 has seven entries, all named by Index0 to Index6.
     */
    public static final int styleable13Index0 = 0;
    public static final int styleable26Index6 = 6;
    public static final int styleable40Index12 = 12;
    public static final int styleable1Index3 = 3;
    public static final int styleable13Index1 = 1;
    public static final int styleable26Index7 = 7;
    /**
     * styleable35 has 17 entries, all named by Index0 to Index16.
     */
    public static final int styleable35Index0 = 0;
    public static final int styleable1Index7 = 7;
    public static final int styleable13Index2 = 2;
    public static final int styleable26Index8 = 8;
    public static final int styleable35Index1 = 1;
    public static final int styleable41Index0 = 0;
    public static final int styleable1Index9 = 9;
    public static final int styleable13Index3 = 3;
    public static final int styleable35Index2 = 2;
    public static final int styleable41Index2 = 2;
    public static final int styleable1Index10 = 10;
    public static final int styleable13Index4 = 4;
    /**
     * styleable27 has four entries. Only the first and last positions, 0 and 3, are named.
     */
    public static final int styleable27Index0 = 0;
    public static final int styleable35Index3 = 3;
    public static final int styleable41Index3 = 3;
    public static final int styleable1Index12 = 12;
    public static final int styleable13Index5 = 5;
    public static final int styleable27Index3 = 3;
    public static final int styleable35Index4 = 4;
    public static final int styleable41Index4 = 4;
    public static final int styleable1Index13 = 13;
    public static final int styleable13Index6 = 6;
    public static final int styleable35Index5 = 5;
    public static final int styleable41Index5 = 5;
    public static final int styleable1Index14 = 14;
    /**
     * styleable28 has two entries, and both are named.
     */
    public static final int styleable28Index0 = 0;
    public static final int styleable35Index6 = 6;
    public static final int styleable41Index6 = 6;
    public static final int styleable1Index15 = 15;
    /**
     * styleable14 has 11 entries. Positions 1 to 6, 8 and 9 are named, while 0, 7 and 10 are not.
     */
    public static final int styleable14Index1 = 1;
    public static final int styleable28Index1 = 1;
    public static final int styleable35Index7 = 7;
    public static final int styleable41Index7 = 7;
    public static final int styleable1Index17 = 17;
    public static final int styleable14Index2 = 2;
    public static final int styleable35Index8 = 8;
    public static final int styleable41Index8 = 8;
    public static final int styleable1Index20 = 20;
    public static final int styleable14Index3 = 3;
    /**
     * styleable29 has six entries, all named by Index0 to Index5.
     */
    public static final int styleable29Index0 = 0;
    public static final int styleable35Index9 = 9;
    public static final int styleable41Index9 = 9;
    public static final int styleable1Index22 = 22;
    public static final int styleable14Index4 = 4;
    public static final int styleable29Index1 = 1;
    public static final int styleable35Index10 = 10;
    public static final int styleable41Index10 = 10;
    public static final int styleable1Index25 = 25;
    public static final int styleable14Index5 = 5;
    public static final int styleable29Index2 = 2;
    public static final int styleable35Index11 = 11;
    public static final int styleable41Index11 = 11;
    public static final int styleable1Index26 = 26;
    public static final int styleable14Index6 = 6;
    public static final int styleable29Index3 = 3;
    public static final int styleable35Index12 = 12;
    public static final int styleable41Index12 = 12;
    public static final int styleable1Index27 = 27;
    public static final int styleable14Index8 = 8;
    public static final int styleable29Index4 = 4;
    public static final int styleable35Index13 = 13;
    public static final int styleable41Index13 = 13;
    public static final int styleable1Index28 = 28;
    public static final int styleable14Index9 = 9;
    public static final int styleable29Index5 = 5;
    public static final int styleable35Index14 = 14;
    public static final int styleable41Index14 = 14;
    public static final int styleable35Index15 = 15;
    public static final int styleable41Index15 = 15;
    /**
     * styleable2 and styleable3 each hold one entry, so Index0 is the only position either of them
     * has.
     */
    public static final int styleable2Index0 = 0;
    public static final int styleable15Index0 = 0;
    public static final int styleable30Index0 = 0;
    public static final int styleable35Index16 = 16;
    public static final int styleable41Index16 = 16;
    public static final int styleable15Index1 = 1;
    public static final int styleable30Index1 = 1;
    public static final int styleable41Index17 = 17;
    public static final int styleable3Index0 = 0;
    public static final int styleable15Index80 = 80;
    public static final int styleable30Index2 = 2;
    public static final int styleable36Index0 = 0;
    public static final int styleable41Index18 = 18;
    public static final int styleable15Index110 = 110;
    public static final int styleable30Index3 = 3;
    public static final int styleable36Index1 = 1;
    public static final int styleable41Index19 = 19;
    public static final int styleable15Index111 = 111;
    public static final int styleable30Index4 = 4;
    public static final int styleable36Index2 = 2;
    public static final int styleable41Index20 = 20;
    public static final int styleable5Index0 = 0;
    public static final int styleable15Index112 = 112;
    public static final int styleable30Index5 = 5;
    public static final int styleable36Index3 = 3;
    public static final int styleable41Index21 = 21;
    /**
     * The final modifier fixes only the array reference. Its elements stay writable, and every
     * reader shares this one array, so a write through any caller is seen by all. The index
     * constants are not checked against array lengths at compile time. A constant past the end,
     * for example 29 here, would throw ArrayIndexOutOfBoundsException only when it is used.
     */
    public static final int[] styleable1 = new int[]{2130968626, 2130968628, 2130968629, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737,
            2130968738, 2130968752, 2130968757, 2130968758, 2130968770, 2130968812, 2130968817, 2130968822,
            2130968823, 2130968825, 2130968837, 2130968847, 2130968887, 2130968902, 2130968919, 2130968923,
            2130968924, 2130968971, 2130968974, 2130969043, 2130969053};
    /**
     * A single-element array, read through styleable2Index0.
     */
    public static final int[] styleable2 = new int[]{16842931};
    public static final int[] styleable3 = new int[]{16843071};
    /**
     * Zero-length array. Any index into it throws, and no index constant refers to it.
     */
    public static final int[] styleable4 = new int[0];
    /**
     * Shares its first two values with styleable1 at the same positions 0 and 1, but the later
     * values differ in place. For example, 2130968812 is at position 3 here and at position 13 in
     * styleable1.
     */
    public static final int[] styleable5 = new int[]{2130968626, 2130968628, 2130968713, 2130968812, 2130968974, 2130969053};
    public static final int[] styleable6 = new int[]{2130968775, 2130968838};
    /**
     * This array mixes values below and above 2130968576 in one list. Code reading it should pick
     * entries by position, not by any ordering of the values.
     */
    public static final int[] styleable7 = new int[]{16842994, 2130968660, 2130968661, 2130968877, 2130968878, 2130968899, 2130968947, 2130968948};
    /**
     * Holds the same six values in the same order as styleable37, but as a separate array object.
     * A == comparison of the two is false, while Arrays.equals returns true.
     */
    public static final int[] styleable8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * No index constant refers to styleable4, 8, 9, 10, 17, 19 to 25, 33, 37 or 38. Callers of
     * these arrays must supply positions themselves.
     */
    public static final int[] styleable9 = new int[]{16842960, 16843161};
    public static final int[] styleable10 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] styleable11 = new int[]{16843033, 2130968958, 2130969041, 2130969042};
    public static final int[] styleable12 = new int[]{16843074, 2130969038, 2130969039, 2130969040};
    public static final int[] styleable13 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] styleable14 = new int[]{16842804, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625, 2130968795, 2130968798,
            2130968855, 2130968873, 2130969006};
    /**
     * Laid out eight values per line, with a final single value, for 121 entries. This is why
     * styleable15Index120 is its last valid position.
     */
    public static final int[] styleable15 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968620, 2130968640, 2130968654,
            2130968655, 2130968656, 2130968657, 2130968658, 2130968663, 2130968664, 2130968681, 2130968686,
            2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726,
            2130968727, 2130968730, 2130968745, 2130968754, 2130968755, 2130968756, 2130968759, 2130968761,
            2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968822, 2130968836, 2130968875,
            2130968876, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885,
            2130968910, 2130968911, 2130968912, 2130968918, 2130968920, 2130968927, 2130968928, 2130968929,
            2130968930, 2130968939, 2130968940, 2130968941, 2130968942, 2130968955, 2130968956, 2130968978,
            2130969017, 2130969018, 2130969019, 2130969020, 2130969022, 2130969023, 2130969024, 2130969025,
            2130969028, 2130969029, 2130969055, 2130969056, 2130969057, 2130969058, 2130969074, 2130969076,
            2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084,
            2130969085};
    /**
     * A one-element array whose only position is named by styleable16Index0.
     */
    public static final int[] styleable16 = new int[]{2130968614};
    public static final int[] styleable17 = new int[]{16843173, 16843551, 2130968615};
    /**
     * Three entries, each reachable through styleable18Index0 to styleable18Index2.
     */
    public static final int[] styleable18 = new int[]{16843015, 2130968665, 2130968666};
    public static final int[] styleable19 = new int[]{2130968853, 2130968965};
    public static final int[] styleable20 = new int[]{16842931, 2130968862, 2130968863, 2130968864, 2130968867, 2130968868, 2130968869};
    public static final int[] styleable21 = new int[]{2130968618, 2130968619, 2130968632, 2130968718, 2130968763, 2130968809, 2130968954, 2130969034};
    public static final int[] styleable22 = new int[]{2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804};
    public static final int[] styleable23 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968797, 2130968805, 2130968806, 2130968807,
            2130969063};
    public static final int[] styleable24 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static final int[] styleable25 = new int[]{16843173, 16844052};
    public static final int[] styleable26 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968758, 2130968760, 2130968897, 2130968944};
    public static final int[] styleable27 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] styleable28 = new int[]{16843436, 16843437};
    public static final int[] styleable29 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * 23 entries across lines of nine, nine and five. This matches the highest constant,
     * styleable30Index22.
     */
    public static final int[] styleable30 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968608, 2130968616, 2130968732,
            2130968831, 2130968832, 2130968904, 2130968943, 2130969059};
    /**
     * Nine entries. styleable31Index8 selects 2130968969, the last one.
     */
    public static final int[] styleable31 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968921, 2130968969};
    public static final int[] styleable32 = new int[]{16843126, 16843465, 2130968905};
    public static final int[] styleable33 = new int[]{2130968960};
    public static final int[] styleable34 = new int[]{2130968906, 2130968909};
    public static final int[] styleable35 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968706, 2130968731, 2130968753, 2130968810,
            2130968833, 2130968860, 2130968925, 2130968926, 2130968937, 2130968938, 2130968970, 2130968975,
            2130969075};
    /**
     * Five entries, matching the styleable36 constants Index0 to Index4.
     */
    public static final int[] styleable36 = new int[]{16842930, 16843126, 16843131, 16843362, 2130968919};
    public static final int[] styleable37 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleable38 = new int[]{16843161};
    /**
     * 14 entries. styleable39Index13 selects the last, 2130969062.
     */
    public static final int[] styleable39 = new int[]{16843044, 16843045, 16843074, 2130968946, 2130968957, 2130968976, 2130968977, 2130968979,
            2130969035, 2130969036, 2130969037, 2130969060, 2130969061, 2130969062};
    /**
     * 13 entries. styleable40Index12 selects the last, 2130969006.
     */
    public static final int[] styleable40 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 2130968798, 2130969006};
    /**
     * 29 entries. styleable41Index28 selects the last, 2130969052.
     */
    public static final int[] styleable41 = new int[]{16842927, 16843072, 2130968659, 2130968714, 2130968715, 2130968733, 2130968734, 2130968735,
            2130968736, 2130968737, 2130968738, 2130968887, 2130968888, 2130968895, 2130968900, 2130968901,
            2130968919, 2130968971, 2130968972, 2130968973, 2130969043, 2130969045, 2130969046, 2130969047,
            2130969048, 2130969049, 2130969050, 2130969051, 2130969052};
    /**
     * Five entries. styleable42Index4 reaches the last, 2130969033.
     */
    public static final int[] styleable42 = new int[]{16842752, 16842970, 2130968907, 2130968908, 2130969033};
    public static final int[] styleable43 = new int[]{16842964, 2130968630, 2130968631};
    /**
     * Three entries, indexed by styleable44Index0 to styleable44Index2. Index1 selects 16842994.
     */
    public static final int[] styleable44 = new int[]{16842960, 16842994, 16842995};

    /**
     * Private and empty, so no instance can be created. All access goes through the static fields.
     */
    private StyleableIds() {
    }
}
