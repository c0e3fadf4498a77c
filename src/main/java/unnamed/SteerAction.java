package unnamed;

public final class SteerAction extends Actor {

    public SteerAction(ScriptRunner sc) {
        super(sc);
    }

    // 在停止和随机方向移动之间切换，移动距离不超出活动范围
    public final void stepMove(Creature c) {
        c.mode = (byte) (((c.mode == 4) ? (GameConfig.random(4)) : 4));
        c.moved = true;
        c.distance = (byte) (GameConfig.random(4) + 1);
        int nDis = 0;
        if (c.mode == 4) {
            // A stop lasts twice as long as the drawn distance, 2..8 instead of 1..4.
            c.distance <<= 1;
            c.setState((byte) 0);
        } else {
            c.turn(c.mode);
            if ((c.mode == 1) || (c.mode == 3)) {
                int g3 = ((c.mode == 1) ? 1 : -1);
                // Spare room left inside range around the target after the move; for example range
                // 5, start 3 right of target, distance 4 gives 5-7 = -2, so distance is cut to 2.
                nDis = c.range - Math.abs(c.posX + (g3 * c.distance) - c.targetX);
            } else {
                int g4 = ((c.mode == 0) ? -1 : 1);
                nDis = c.range - Math.abs(c.posY + (g4 * c.distance) - c.targetY);
            }
            if (nDis < 0) {
                c.distance += nDis;
            }
            c.setState((byte) 1);
        }
    }
}
