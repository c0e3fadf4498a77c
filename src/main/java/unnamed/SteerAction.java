package unnamed;

public final class SteerAction extends Actor {

    public SteerAction(ScriptRunner sc) {
        super(sc);
    }

    // 在停止和随机方向移动之间切换，移动距离不超出活动范围
    public final void stepMove(Creature c) {
        c.stepY = (byte) (((c.stepY == 4) ? (GameConfig.random(4)) : 4));
        c.looping = true;
        c.stepX = (byte) (GameConfig.random(4) + 1);
        int nDis = 0;
        if (c.stepY == 4) {
            // A stop lasts twice as long as the drawn distance, 2..8 instead of 1..4.
            c.stepX <<= 1;
            c.setVariant((byte) 0);
        } else {
            c.setFrameSet(c.stepY);
            if ((c.stepY == 1) || (c.stepY == 3)) {
                int g3 = ((c.stepY == 1) ? 1 : -1);
                // Spare room left inside range around the target after the move; for example range
                // 5, start 3 right of target, distance 4 gives 5-7 = -2, so distance is cut to 2.
                nDis = c.priority - Math.abs(c.animStart + (g3 * c.stepX) - c.speedX);
            } else {
                int g4 = ((c.stepY == 0) ? -1 : 1);
                nDis = c.priority - Math.abs(c.animEnd + (g4 * c.stepX) - c.speedY);
            }
            if (nDis < 0) {
                c.stepX += nDis;
            }
            c.setVariant((byte) 1);
        }
    }
}
