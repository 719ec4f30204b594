/*
 * Builds sixteen fixed int-to-int tables in the static initializer, builds an inverted copy of
 * each, and exposes one lookup method per table that returns the mapped value or 0 when the key is
 * absent. Fields come in forward and inverse pairs: tableA with tableB, tableC with tableD, and so
 * on through tableAe with tableAf. Every table is filled once, at class load. Because a miss also
 * yields 0, a lookup result of 0 cannot tell a stored 0 from a missing key.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IntLookupTables {

    /**
     * Forward tables are the fields assigned from MapFactory.fromPairs; each field after one of
     * them is assigned invertTable of that forward table.
     */
    public static final Map tableA;

    public static final Map tableB;

    public static final Map tableC;

    public static final Map tableD;

    /**
     * Not an identity table like most others; the static block gives traced examples.
     */
    public static final Map tableE;

    public static final Map tableF;

    public static final Map tableG;

    public static final Map tableH;

    public static final Map tableI;

    public static final Map tableJ;

    public static final Map tableK;

    public static final Map tableL;

    public static final Map tableM;

    public static final Map tableN;

    public static final Map tableO;

    public static final Map tableP;

    public static final Map tableQ;

    public static final Map tableR;

    public static final Map tableS;

    public static final Map tableT;

    public static final Map tableU;

    public static final Map tableV;

    public static final Map tableW;

    public static final Map tableX;

    public static final Map tableY;

    public static final Map tableZ;

    public static final Map tableAa;

    public static final Map tableAb;

    public static final Map tableAc;

    public static final Map tableAd;

    public static final Map tableAe;

    public static final Map tableAf;

    static {
        // tableA maps 1 through 6 to themselves; key 5 is listed first, which changes only the
        // order of pairs handed to MapFactory, not any lookup result.
        KeyValuePair[] pairs6a = new KeyValuePair[]{
                PairFactory.of(5, 5),
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4),
                PairFactory.of(6, 6)
        };
        tableA = MapFactory.fromPairs(pairs6a);

        // Each inverse is built right after its source, once the source is assigned; for an
        // identity table the inverse holds the same pairs, so lookupB(3) is 3.
        tableB = invertTable(tableA);

        tableC = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4)
        );

        tableD = invertTable(tableC);

        // Sixty-one pairs whose values are all distinct, covering 1 through 61, so tableF also
        // gets 61 entries and round-trips: lookupE(25) is 60 and lookupF(60) is 25. Keys such as
        // 1, 3 and 6 are absent and give 0.
        KeyValuePair[] pairs61 = new KeyValuePair[]{
                PairFactory.of(0, 58),
                PairFactory.of(2, 1),
                PairFactory.of(4, 2),
                PairFactory.of(5, 3),
                PairFactory.of(8, 4),
                PairFactory.of(9, 5),
                PairFactory.of(10, 6),
                PairFactory.of(11, 7),
                PairFactory.of(13, 8),
                PairFactory.of(14, 9),
                PairFactory.of(16, 10),
                PairFactory.of(25, 60),
                PairFactory.of(26, 11),
                PairFactory.of(27, 12),
                PairFactory.of(28, 13),
                PairFactory.of(29, 14),
                PairFactory.of(31, 15),
                PairFactory.of(32, 16),
                PairFactory.of(33, 17),
                PairFactory.of(34, 18),
                PairFactory.of(35, 19),
                PairFactory.of(36, 20),
                PairFactory.of(37, 21),
                PairFactory.of(38, 22),
                PairFactory.of(39, 23),
                PairFactory.of(44, 24),
                PairFactory.of(46, 25),
                PairFactory.of(47, 26),
                PairFactory.of(48, 27),
                PairFactory.of(50, 28),
                PairFactory.of(51, 29),
                PairFactory.of(52, 30),
                PairFactory.of(53, 31),
                PairFactory.of(54, 61),
                PairFactory.of(55, 32),
                PairFactory.of(56, 33),
                PairFactory.of(57, 34),
                PairFactory.of(58, 35),
                PairFactory.of(59, 36),
                PairFactory.of(60, 37),
                PairFactory.of(61, 38),
                PairFactory.of(62, 39),
                PairFactory.of(63, 40),
                PairFactory.of(64, 41),
                PairFactory.of(65, 42),
                PairFactory.of(66, 43),
                PairFactory.of(68, 44),
                PairFactory.of(69, 59),
                PairFactory.of(70, 45),
                PairFactory.of(71, 46),
                PairFactory.of(72, 47),
                PairFactory.of(73, 48),
                PairFactory.of(74, 49),
                PairFactory.of(75, 50),
                PairFactory.of(76, 51),
                PairFactory.of(78, 52),
                PairFactory.of(79, 53),
                PairFactory.of(80, 54),
                PairFactory.of(81, 55),
                PairFactory.of(82, 56),
                PairFactory.of(83, 57)
        };

        tableE = MapFactory.fromPairs(pairs61);

        // Because tableE maps 0 to 58, tableF maps 58 back to 0, so lookupF(58) returns the same 0
        // as a missing key.
        tableF = invertTable(tableE);

        tableG = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4)
        );

        tableH = invertTable(tableG);

        KeyValuePair[] pairs5 = new KeyValuePair[]{
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4),
                PairFactory.of(5, 5)
        };
        tableI = MapFactory.fromPairs(pairs5);

        tableJ = invertTable(tableI);

        tableK = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3)
        );

        tableL = invertTable(tableK);

        // tableM covers 1 through 10, so lookupM(0) and lookupM(11) both return 0.
        KeyValuePair[] pairs10 = new KeyValuePair[]{
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4),
                PairFactory.of(5, 5),
                PairFactory.of(6, 6),
                PairFactory.of(7, 7),
                PairFactory.of(8, 8),
                PairFactory.of(9, 9),
                PairFactory.of(10, 10)
        };
        tableM = MapFactory.fromPairs(pairs10);

        tableN = invertTable(tableM);

        tableO = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4)
        );

        tableP = invertTable(tableO);

        // tableQ includes the pair 0 to 0, so lookupQ(0) and lookupR(0) return a stored 0 that
        // looks like a miss.
        tableQ = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(0, 0)
        );

        tableR = invertTable(tableQ);

        tableS = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3)
        );

        tableT = invertTable(tableS);

        tableU = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2)
        );

        tableV = invertTable(tableU);

        KeyValuePair[] pairs6b = new KeyValuePair[]{
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4),
                PairFactory.of(5, 5),
                PairFactory.of(6, 6)
        };
        tableW = MapFactory.fromPairs(pairs6b);

        tableX = invertTable(tableW);

        tableY = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4)
        );

        tableZ = invertTable(tableY);

        KeyValuePair[] pairs7 = new KeyValuePair[]{
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3),
                PairFactory.of(4, 4),
                PairFactory.of(5, 5),
                PairFactory.of(6, 6),
                PairFactory.of(7, 7)
        };
        tableAa = MapFactory.fromPairs(pairs7);

        tableAb = invertTable(tableAa);

        // Sixty-seven pairs whose values are a reordering of 1 through 67, so tableAd inverts
        // without loss: lookupAc(24) is 62 and lookupAd(62) is 24, while lookupAc(0) and
        // lookupAc(68) give 0.
        KeyValuePair[] pairs67 = new KeyValuePair[]{
                PairFactory.of(1, 26), PairFactory.of(2, 27),
                PairFactory.of(3, 28), PairFactory.of(4, 1),
                PairFactory.of(5, 29), PairFactory.of(6, 2),
                PairFactory.of(7, 3), PairFactory.of(8, 4),
                PairFactory.of(9, 30), PairFactory.of(10, 31),
                PairFactory.of(11, 32), PairFactory.of(12, 33),
                PairFactory.of(13, 5), PairFactory.of(14, 6),
                PairFactory.of(15, 7), PairFactory.of(16, 8),
                PairFactory.of(17, 34), PairFactory.of(18, 9),
                PairFactory.of(19, 10), PairFactory.of(20, 11),
                PairFactory.of(21, 12), PairFactory.of(22, 13),
                PairFactory.of(23, 35), PairFactory.of(24, 62),
                PairFactory.of(25, 36), PairFactory.of(26, 37),
                PairFactory.of(27, 38), PairFactory.of(28, 39),
                PairFactory.of(29, 40), PairFactory.of(30, 41),
                PairFactory.of(31, 42), PairFactory.of(32, 43),
                PairFactory.of(33, 44), PairFactory.of(34, 45),
                PairFactory.of(35, 46), PairFactory.of(36, 47),
                PairFactory.of(37, 48), PairFactory.of(38, 64),
                PairFactory.of(39, 67), PairFactory.of(40, 14),
                PairFactory.of(41, 49), PairFactory.of(42, 50),
                PairFactory.of(43, 51), PairFactory.of(44, 66),
                PairFactory.of(45, 15), PairFactory.of(46, 16),
                PairFactory.of(47, 17), PairFactory.of(48, 52),
                PairFactory.of(49, 53), PairFactory.of(50, 54),
                PairFactory.of(51, 55), PairFactory.of(52, 18),
                PairFactory.of(53, 19), PairFactory.of(54, 20),
                PairFactory.of(55, 57), PairFactory.of(56, 58),
                PairFactory.of(57, 59), PairFactory.of(58, 56),
                PairFactory.of(59, 60), PairFactory.of(60, 21),
                PairFactory.of(61, 61), PairFactory.of(62, 22),
                PairFactory.of(63, 23), PairFactory.of(64, 24),
                PairFactory.of(65, 63), PairFactory.of(66, 25),
                PairFactory.of(67, 65)
        };
        tableAc = MapFactory.fromPairs(pairs67);

        tableAd = invertTable(tableAc);

        tableAe = MapFactory.fromPairs(
                PairFactory.of(1, 1),
                PairFactory.of(2, 2),
                PairFactory.of(3, 3)
        );

        tableAf = invertTable(tableAe);
    }

    /**
     * Returns a new LinkedHashMap holding every entry of the given table reversed, its value
     * becoming the key. Keys and values must be Numbers or the casts throw ClassCastException, and
     * they are narrowed with intValue. If two keys shared a value, put would overwrite, so the key
     * seen last would win while the entry keeps the position where that value was first inserted.
     * The result follows the source's iteration order.
     */
    public static final Map invertTable(Map table) {
        Iterable entries = (Iterable) table.entrySet();
        // The capacity argument only affects allocation; the map's contents come solely from the
        // loop below.
        Map result = new LinkedHashMap<>(RangeUtils.atLeast(MapSizing.capacityFor(CollectionSizes.sizeOrDefault(entries, 10)), 16));

        for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
            int key = ((Number) entry.getKey()).intValue();
            int value = ((Number) entry.getValue()).intValue();

            // PairFactory.of(value, key) swaps the pair, so first() is the old value and second()
            // the old key; tableE's 25 to 60 becomes 60 to 25.
            KeyValuePair pair = PairFactory.of(value, key);
            result.put(pair.first(), pair.second());
        }

        return result;
    }

    /**
     * Reads tableA twice and unboxes the second read; a missing key yields 0, so lookupA(5) is 5
     * and lookupA(7) is 0.
     */
    public static final int lookupA(int value) {
        return ((Integer) tableA.get(value)) != null ? ((Integer) tableA.get(value)) : 0;
    }

    /**
     * Returns tableB's value or 0: lookupB(6) is 6 and lookupB(7) is 0.
     */
    public static final int lookupB(int value) {
        return ((Integer) tableB.get(value)) != null ? ((Integer) tableB.get(value)) : 0;
    }

    /**
     * lookupC(4) is 4; lookupC(5) is 0.
     */
    public static final int lookupC(int value) {
        return ((Integer) tableC.get(value)) != null ? ((Integer) tableC.get(value)) : 0;
    }

    /**
     * lookupD(1) is 1; lookupD(0) is 0.
     */
    public static final int lookupD(int value) {
        return ((Integer) tableD.get(value)) != null ? ((Integer) tableD.get(value)) : 0;
    }

    /**
     * lookupE(0) is 58, lookupE(54) is 61 and lookupE(1) is 0.
     */
    public static final int lookupE(int value) {
        return ((Integer) tableE.get(value)) != null ? ((Integer) tableE.get(value)) : 0;
    }

    /**
     * lookupF(1) is 2, lookupF(57) is 83 and lookupF(62) is 0.
     */
    public static final int lookupF(int value) {
        return ((Integer) tableF.get(value)) != null ? ((Integer) tableF.get(value)) : 0;
    }

    /**
     * lookupG(2) is 2; lookupG(5) is 0.
     */
    public static final int lookupG(int value) {
        return ((Integer) tableG.get(value)) != null ? ((Integer) tableG.get(value)) : 0;
    }

    /**
     * lookupH(4) is 4; lookupH(5) is 0.
     */
    public static final int lookupH(int value) {
        return ((Integer) tableH.get(value)) != null ? ((Integer) tableH.get(value)) : 0;
    }

    /**
     * lookupI(5) is 5; lookupI(6) is 0.
     */
    public static final int lookupI(int value) {
        return ((Integer) tableI.get(value)) != null ? ((Integer) tableI.get(value)) : 0;
    }

    /**
     * lookupJ(3) is 3; lookupJ(0) is 0.
     */
    public static final int lookupJ(int value) {
        return ((Integer) tableJ.get(value)) != null ? ((Integer) tableJ.get(value)) : 0;
    }

    /**
     * lookupK(3) is 3; lookupK(4) is 0.
     */
    public static final int lookupK(int value) {
        return ((Integer) tableK.get(value)) != null ? ((Integer) tableK.get(value)) : 0;
    }

    /**
     * lookupL(1) is 1; lookupL(4) is 0.
     */
    public static final int lookupL(int value) {
        return ((Integer) tableL.get(value)) != null ? ((Integer) tableL.get(value)) : 0;
    }

    /**
     * lookupM(10) is 10; lookupM(11) is 0.
     */
    public static final int lookupM(int value) {
        return ((Integer) tableM.get(value)) != null ? ((Integer) tableM.get(value)) : 0;
    }

    /**
     * lookupN(7) is 7; lookupN(11) is 0.
     */
    public static final int lookupN(int value) {
        return ((Integer) tableN.get(value)) != null ? ((Integer) tableN.get(value)) : 0;
    }

    /**
     * lookupO(4) is 4; lookupO(5) is 0.
     */
    public static final int lookupO(int value) {
        return ((Integer) tableO.get(value)) != null ? ((Integer) tableO.get(value)) : 0;
    }

    /**
     * lookupP(2) is 2; lookupP(-1) is 0.
     */
    public static final int lookupP(int value) {
        return ((Integer) tableP.get(value)) != null ? ((Integer) tableP.get(value)) : 0;
    }

    /**
     * lookupQ(3) is 3; lookupQ(0) returns the stored 0.
     */
    public static final int lookupQ(int value) {
        return ((Integer) tableQ.get(value)) != null ? ((Integer) tableQ.get(value)) : 0;
    }

    /**
     * lookupR(0) returns the stored 0; lookupR(4) returns 0 as a miss.
     */
    public static final int lookupR(int value) {
        return ((Integer) tableR.get(value)) != null ? ((Integer) tableR.get(value)) : 0;
    }

    /**
     * lookupS(3) is 3; lookupS(4) is 0.
     */
    public static final int lookupS(int value) {
        return ((Integer) tableS.get(value)) != null ? ((Integer) tableS.get(value)) : 0;
    }

    /**
     * lookupT(2) is 2; lookupT(4) is 0.
     */
    public static final int lookupT(int value) {
        return ((Integer) tableT.get(value)) != null ? ((Integer) tableT.get(value)) : 0;
    }

    /**
     * lookupU(2) is 2; lookupU(3) is 0.
     */
    public static final int lookupU(int value) {
        return ((Integer) tableU.get(value)) != null ? ((Integer) tableU.get(value)) : 0;
    }

    /**
     * lookupV(1) is 1; lookupV(3) is 0.
     */
    public static final int lookupV(int value) {
        return ((Integer) tableV.get(value)) != null ? ((Integer) tableV.get(value)) : 0;
    }

    /**
     * lookupW(6) is 6; lookupW(7) is 0.
     */
    public static final int lookupW(int value) {
        return ((Integer) tableW.get(value)) != null ? ((Integer) tableW.get(value)) : 0;
    }

    /**
     * lookupX(5) is 5; lookupX(0) is 0.
     */
    public static final int lookupX(int value) {
        return ((Integer) tableX.get(value)) != null ? ((Integer) tableX.get(value)) : 0;
    }

    /**
     * lookupY(4) is 4; lookupY(5) is 0.
     */
    public static final int lookupY(int value) {
        return ((Integer) tableY.get(value)) != null ? ((Integer) tableY.get(value)) : 0;
    }

    /**
     * lookupZ(3) is 3; lookupZ(5) is 0.
     */
    public static final int lookupZ(int value) {
        return ((Integer) tableZ.get(value)) != null ? ((Integer) tableZ.get(value)) : 0;
    }

    /**
     * lookupAa(7) is 7; lookupAa(8) is 0.
     */
    public static final int lookupAa(int value) {
        return ((Integer) tableAa.get(value)) != null ? ((Integer) tableAa.get(value)) : 0;
    }

    /**
     * lookupAb(6) is 6; lookupAb(8) is 0.
     */
    public static final int lookupAb(int value) {
        return ((Integer) tableAb.get(value)) != null ? ((Integer) tableAb.get(value)) : 0;
    }

    /**
     * lookupAc(1) is 26, lookupAc(39) is 67 and lookupAc(68) is 0.
     */
    public static final int lookupAc(int value) {
        return ((Integer) tableAc.get(value)) != null ? ((Integer) tableAc.get(value)) : 0;
    }

    /**
     * lookupAd(26) is 1, lookupAd(67) is 39 and lookupAd(0) is 0.
     */
    public static final int lookupAd(int value) {
        return ((Integer) tableAd.get(value)) != null ? ((Integer) tableAd.get(value)) : 0;
    }

    /**
     * lookupAe(3) is 3; lookupAe(4) is 0.
     */
    public static final int lookupAe(int value) {
        return ((Integer) tableAe.get(value)) != null ? ((Integer) tableAe.get(value)) : 0;
    }

    /**
     * lookupAf(1) is 1; lookupAf(0) is 0.
     */
    public static final int lookupAf(int value) {
        return ((Integer) tableAf.get(value)) != null ? ((Integer) tableAf.get(value)) : 0;
    }
}
