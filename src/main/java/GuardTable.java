/**
 * The keys that each guarded method compares with its own key: Board's integrityKey0..7 with
 * keys[0..7], Cache's guardA..D with keys[14..17]. A method whose key differs returns early.
 */
public final class GuardTable {

    public static int[] keys = new int[]{19488, 47527, 47521, 65403, 35105, 40361, 41874, 33950,
            0, 0, 0, 0, 0, 0, 18142, 40826, 49673, 14714};
}
