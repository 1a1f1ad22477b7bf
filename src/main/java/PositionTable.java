/**
 * Map-select marker positions of levels 0-5 on the 240 x 320 screen. They wind up the map from
 * the lower left and stay within y 40-230, above the name and description drawn from y 250.
 */
interface PositionTable {
    int[] mapXs = {40, 100, 170, 200, 130, 70};
    int[] mapYs = {210, 185, 200, 140, 105, 60};
}
