/**
 * Level, scoring and screen tables. GameCanvas implements this interface and reads the rows as
 * GameData.x. Values in the text-id rows index text set 0 (tools/data/texts0.txt).
 */
interface GameData {
    // Track per level (index = level 0-7): 2 and 4 are play music; 0 is the title, 1 the retry
    // screen, 3 the story.
    int[] levelMusic = {2, 4, 2, 4, 2, 4, 2, 4};
    // Intro pan per level: start x, x where the title ends, target x, title text id. Every
    // player starts at x 260, so the camera already sits at 200 when the pan ends.
    int[][] introCamera = {{0, 160, 200, 160}, {0, 160, 200, 161}, {0, 160, 200, 162},
            {0, 160, 200, 163}, {0, 160, 200, 164}, {0, 160, 200, 165}, {0, 160, 200, 166},
            {0, 160, 200, 167}};
    // Story screen paragraphs (scene 19, before the opening level): the village under the
    // mountain, the old master and his one disciple, the demon lord Hac Ma waking, the village
    // burning, the disciple setting out.
    String[] storyTexts = {
            "Ng\u00e0y x\u01b0a, d\u01b0\u1edbi ch\u00e2n n\u00fai Thanh V\u00e2n c\u00f3 m\u1ed9t ng\u00f4i l\u00e0ng nh\u1ecf s\u1ed1ng y\u00ean b\u00ecnh b\u00ean d\u00f2ng s\u00f4ng.",
            "Tr\u00ean \u0111\u1ec9nh n\u00fai, m\u1ed9t v\u1ecb s\u01b0 ph\u1ee5 gi\u00e0 ng\u00e0y ng\u00e0y truy\u1ec1n d\u1ea1y v\u00f5 c\u00f4ng cho ng\u01b0\u1eddi \u0111\u1ec7 t\u1eed duy nh\u1ea5t c\u1ee7a m\u00ecnh.",
            "M\u1ed9t \u0111\u00eam n\u1ecd, H\u1eafc Ma th\u1ee9c gi\u1ea5c trong hang s\u00e2u ph\u01b0\u01a1ng b\u1eafc v\u00e0 sai b\u1ea7y tay sai \u0111i c\u01b0\u1edbp ph\u00e1 kh\u1eafp n\u01a1i.",
            "L\u00e0ng m\u1ea1c b\u1ed1c ch\u00e1y, ng\u01b0\u1eddi d\u00e2n b\u1ecf ch\u1ea1y v\u00e0o r\u1eebng. Ti\u1ebfng k\u00eau c\u1ee9u v\u1ecdng l\u00ean t\u1eadn \u0111\u1ec9nh n\u00fai.",
            "Ng\u01b0\u1eddi \u0111\u1ec7 t\u1eed tr\u1ebb quy\u1ebft \u0111\u1ecbnh xu\u1ed1ng n\u00fai, mang theo nh\u1eefng g\u00ec \u0111\u00e3 h\u1ecdc, \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i H\u1eafc Ma v\u00e0 tr\u1ea3 l\u1ea1i b\u00ecnh y\u00ean cho m\u1ecdi ng\u01b0\u1eddi."
    };
    // Moves: skillFlags bit, name and description ids.
    int[][] skillDefs = {{0, 100, 101}, {1, 102, 103}, {2, 104, 105}, {3, 106, 107},
            {4, 108, 109}, {5, 110, 111}, {6, 112, 113}, {7, 114, 115}};
    // Name and description ids; 0-5 clear level n, 11 and 12 need ranks on all six levels.
    int[][] achievementDefs = {{120, 121}, {122, 123}, {124, 125}, {126, 127}, {128, 129},
            {130, 131}, {132, 133}, {134, 135}, {136, 137}, {138, 139}, {140, 141}, {142, 143},
            {144, 145}, {146, 147}, {148, 149}, {150, 151}};
    // Name, description, SMS counter index. The counter picks what a purchase gives in scene 81:
    // 1 two revives, 2 an attack level, 3 the unlock, 4 money, 5 revives and money.
    int[][] shopOffers = {{180, 181, 1}, {182, 183, 2}, {184, 185, 3}, {186, 187, 4},
            {188, 189, 5}};
    // A score at or above entry k gives rank k + 1. The best tally is 1600; a clean run with
    // the relic and no falls ends near 1300.
    int[] rankThresholds = {300, 600, 950, 1300};
    // 0 relic taken, 1 100+ kills, 2 200+ kills, 3 no falls.
    int[] bonusScores = {200, 300, 500, 200};
    // Rows 0-5: time limits of levels 0-5 in playTime units (16 frames, about a second),
    // ascending so the first limit met is the best; the boss level runs longest. Row 6: points
    // for each column.
    int[][] timeScores = {{90, 120, 150, 210}, {100, 130, 170, 230}, {100, 140, 180, 240},
            {110, 150, 190, 250}, {120, 160, 200, 270}, {150, 200, 250, 330},
            {300, 200, 100, 50}};
    // Threshold and points pairs, best first. hp thresholds are percent of maxHp.
    int[] hpScores = {80, 300, 50, 200, 20, 100};
    // Kill thresholds fit the ten or so enemies a level holds.
    int[] killScores = {10, 300, 6, 200, 3, 100};
    // Hits taken at most.
    int[] hitScores = {2, 300, 6, 200, 12, 100};
    // Sprite id, primary and secondary variant (-1 none). These stay cached across levels:
    // portraits 21-27, digits, HUD, result, retry, pause, boss bar and effects.
    int[][] sharedSprites = {{21, -1, -1}, {22, -1, -1}, {23, -1, -1}, {24, -1, -1},
            {25, -1, -1}, {26, -1, -1}, {27, -1, -1}, {28, -1, -1}, {29, -1, -1}, {30, -1, -1},
            {31, -1, -1}, {32, -1, -1}, {33, -1, -1}, {35, -1, -1}};
    // Sprites a level loads that no entity record names: the projectile spawned in play.
    int[][] levelSprites = {{16}, {16}, {16}, {16}, {16}, {16}, {16}, {16}};
    // Resource packs of levels 0-7.
    String[] levelPacks = {"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    // Actor type -> sprite id, -1 for invisible types (regions, events).
    int[] entitySpriteMap = {
            0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            1, 3, 4, 5, -1, -1, -1, -1, -1, -1,
            6, 7, 8, 8, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            41, -1, -1, 42, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            11, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, 14};
    // Title shown in the HUD corner, per level.
    int[] levelTitleIds = {160, 161, 162, 163, 164, 165, 166, 167};
}
