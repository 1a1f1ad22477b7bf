/**
 * Upgrade tables of the shop screen. Every row has 9 values, index = level 0-8; the shop reads
 * index level + 1 for the next step, so a costs row never uses index 0.
 */
interface TextTable {
    // Damage of a plain hit; enemies have 30-120 health.
    int[] attackValues = {10, 14, 18, 23, 28, 34, 41, 50, 60};
    // Percent chance that a hit does double damage.
    int[] critValues = {5, 6, 8, 10, 12, 14, 16, 18, 20};
    // Taken off each hit the player receives.
    int[] defenseValues = {0, 2, 4, 6, 8, 10, 12, 14, 16};
    // Money. A level's kills bring 200-600, so the first steps take a level each and the last
    // ones a few replays.
    int[] attackCosts = {0, 150, 300, 500, 800, 1200, 1800, 2600, 3600};
    int[] defenseCosts = {0, 120, 250, 450, 700, 1000, 1500, 2200, 3000};
    int[] skill1Costs = {0, 100, 200, 350, 550, 800, 1200, 1700, 2400};
    int[] skill2Costs = {0, 200, 350, 550, 800, 1150, 1600, 2200, 3000};
    int[] skill3Costs = {0, 300, 500, 750, 1100, 1500, 2100, 2900, 4000};
    // Damage of skills on '1', '3' and '7'.
    int[] skill1Power = {30, 36, 43, 50, 58, 67, 77, 88, 100};
    int[] skill2Power = {50, 60, 70, 82, 95, 110, 126, 144, 165};
    int[] skill3Power = {80, 95, 112, 130, 150, 172, 196, 222, 250};
    // Mana per use. A new game has 40 mp (2 bars), so level 0 of skill 3 still fits once; the
    // costs rise slower than the 20 mp a bought bar adds.
    int[] skill1Mana = {10, 11, 12, 13, 14, 15, 16, 17, 18};
    int[] skill2Mana = {20, 21, 22, 24, 26, 28, 30, 32, 34};
    int[] skill3Mana = {30, 32, 34, 36, 38, 40, 43, 46, 50};
}
