package unnamed;

public final class SteerAction extends Actor {

    public SteerAction(ScriptRunner runner) {
        super(runner);
    }

    // 在停止和随机方向移动之间切换，移动距离不超出活动范围
    public final void stepMove(Creature c) {
        c.direction = (byte) (((c.direction == 4) ? (GameConfig.random(4)) : 4));
        c.moved = true;
        c.distance = (byte) (GameConfig.random(4) + 1);
        int spare = 0;
        if (c.direction == 4) {
            // A stop lasts twice as long as the drawn distance, 2..8 instead of 1..4.
            c.distance <<= 1;
            c.setVariant((byte) 0);
        } else {
            c.turn(c.direction);
            if ((c.direction == 1) || (c.direction == 3)) {
                int sign = ((c.direction == 1) ? 1 : -1);
                // Spare room left inside range around the origin after the move; for example range
                // 5, start 3 right of origin, distance 4 gives 5-7 = -2, so distance is cut to 2.
                spare = c.range - Math.abs(c.tileX + (sign * c.distance) - c.originX);
            } else {
                int sign = ((c.direction == 0) ? -1 : 1);
                spare = c.range - Math.abs(c.tileY + (sign * c.distance) - c.originY);
            }
            if (spare < 0) {
                c.distance += spare;
            }
            c.setVariant((byte) 1);
        }
    }
}
