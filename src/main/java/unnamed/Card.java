package unnamed;

/**
 * A skill or an item. kind is whom it targets (skills add 20): 0 one ally, 1 all allies, 2 one
 * fallen ally, 3 all fallen allies, 4 one opponent, 5 all opponents; items of other kinds are not
 * used in battle. values[0] is its power and values[2] the MP it costs.
 */
public final class Card {
    public int cardId;
    public String name;
    public int kind;
    public int level;
    public int price;
    public byte type;
    public short[] values;
    public int count;
    public int state;
    public short[] bonuses;
    public short[] effects;

    Card(int cardId, String name, int kind, int level, int value, int type, short[] values) {
        this.cardId = cardId;
        this.name = name;
        this.kind = kind;
        this.level = level;
        // The value argument is stored as the price.
        this.price = value;
        // Narrowed to a byte; types outside -128..127 wrap.
        this.type = (byte) type;
        // The array is kept as given, not copied.
        this.values = values;
    }
}
