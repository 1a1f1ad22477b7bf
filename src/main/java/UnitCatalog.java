/**
 * Relics and the bar upgrades of the upgrade screen.
 */
interface UnitCatalog {
    // Name and description ids of relic i; level n's chest holds relic n.
    int[][] relicDefs = {{84, 85}, {86, 87}, {88, 89}, {90, 91}, {92, 93}, {94, 95}, {96, 97},
            {98, 99}};
    // Money for hp upgrade k (40 hp each): 7 steps take a new game's 3 bars to the cap of 10.
    int[] hpCosts = {200, 350, 550, 800, 1100, 1500, 2000};
    // Money for mp upgrade k (20 mp each): 5 steps take 2 bars to the cap of 7.
    int[] mpCosts = {250, 450, 700, 1000, 1400};
}
