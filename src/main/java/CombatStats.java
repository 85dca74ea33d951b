/**
 * A role's combat attributes, filled by Role.readFrom in the order the character panel shows
 * them: the eight basic values, the eight element damage/resist pairs, then the four racial
 * vulnerabilities and four racial reductions (hundredths of a percent).
 */
public final class CombatStats {
    public short physAtk, physDef, magAtk, magDef, crit, dodge, toughness, hit;
    public short fireDmg, fireRes, earthDmg, earthRes, windDmg, windRes, waterDmg, waterRes;
    public short thunderDmg, thunderRes, lightDmg, lightRes, darkDmg, darkRes, spiritDmg, spiritRes;
    public short humanWeak, undeadWeak, beastWeak, plantWeak, humanRes, undeadRes, beastRes, plantRes;
    /** Item ids of the equipped items, one per equipment slot. */
    public int[] equipIds = new int[16];
}
