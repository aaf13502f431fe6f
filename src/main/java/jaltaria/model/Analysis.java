package jaltaria.model;

/**
 * <p>Analysis contains a collection static class to represent results.</p>
 */
public class Analysis {

    /**
     * BasicItem represents an item for the basic analyzer.
     */
    public static class BasicItem {

        /**
         * The index of the item.
         */
        private int index;

        /**
         * The thread index in which the item is located.
         */
        private short threadIndex;

        /**
         * The bucket index in which the item is located.
         */
        private int bucketIndex;

        /**
         * The type of the item.
         */
        private String type;

        /**
         * The depth of the item.
         */
        private short depth;

        /**
         * The event in which the item is located.
         */
        private String event;

        /**
         * The owner index of the item.
         */
        private int owner;

        /**
         * The range of the item.
         */
        private int range;

        /**
         * Creates a new empty {@link BasicItem}.
         */
        public BasicItem() {
        }

        /**
         * @param index       The index of the item.
         * @param threadIndex The thread index in which the item is located.
         * @param bucketIndex The bucket index in which the item is located.
         * @param type        The type of the item.
         * @param depth       The depth of the item.
         * @param event       The event in which the item is located.
         * @param owner       The owner index of the item.
         * @param range       The range of the item.
         */
        public BasicItem(final int index,
                         final short threadIndex,
                         final int bucketIndex,
                         final String type,
                         final short depth,
                         final String event,
                         final int owner,
                         final int range) {
            // All eight values are stored as given; no range or null checks are made.
            this.index = index;

            this.threadIndex = threadIndex;
            this.bucketIndex = bucketIndex;

            this.type = type;
            this.depth = depth;

            this.event = event;

            this.owner = owner;
            this.range = range;
        }

        /**
         * @return The index of the item.
         */
        public int getIndex() {
            return index;
        }

        /**
         * @param index The index of the item.
         */
        public void setIndex(final int index) {
            // No check is made that the index is unique or non-negative.
            this.index = index;
        }

        /**
         * @return The thread index in which the item is located.
         */
        public short getThreadIndex() {
            return threadIndex;
        }

        /**
         * @param threadIndex The thread index in which the item is located.
         */
        public void setThreadIndex(final short threadIndex) {
            // Takes a short, so a caller narrowing an int keeps only its low 16 bits: 40000
            // becomes -25536.
            this.threadIndex = threadIndex;
        }

        /**
         * @return The bucket index in which the item is located.
         */
        public int getBucketIndex() {
            return bucketIndex;
        }

        /**
         * @param bucketIndex The bucket index in which the item is located.
         */
        public void setBucketIndex(final int bucketIndex) {
            this.bucketIndex = bucketIndex;
        }

        /**
         * @return The type of the item.
         */
        public String getType() {
            return type;
        }

        /**
         * @param type The type of the item.
         */
        public void setType(final String type) {
            // Null is accepted and stored as is.
            this.type = type;
        }

        /**
         * @return The depth of the item.
         */
        public short getDepth() {
            return depth;
        }

        /**
         * @param depth The depth of the item.
         */
        public void setDepth(final short depth) {
            // Same 16-bit limit as threadIndex: depths above 32767 wrap when narrowed by a caller.
            this.depth = depth;
        }

        /**
         * @return The event in which the item is located.
         */
        public String getEvent() {
            return event;
        }

        /**
         * @param event The event in which the item is located.
         */
        public void setEvent(final String event) {
            // Null is accepted and stored as is.
            this.event = event;
        }

        /**
         * @return The owner index of the item.
         */
        public int getOwner() {
            return owner;
        }

        /**
         * @param owner The owner index of the item.
         */
        public void setOwner(final int owner) {
            // Stored as a plain int; it is not checked against any existing item index.
            this.owner = owner;
        }

        /**
         * @return The range of the item.
         */
        public int getRange() {
            return range;
        }

        /**
         * @param range The range of the item.
         */
        public void setRange(final int range) {
            this.range = range;
        }

    }

    /**
     * AdvancedItem represents an item for the advanced analyzer.
     */
    public static class AdvancedItem {

        /**
         * The color of the item.
         */
        private short color;

        /**
         * The text of the item.
         */
        private String text;

        /**
         * Filters used to chose the item.
         */
        private short filter;

        /**
         * The index of the item.
         */
        private int index;

        /**
         * The children of the item if there are.
         */
        private AdvancedItem[] children;

        /**
         * Creates a new empty {@link AdvancedItem}.
         */
        public AdvancedItem() {
        }

        /**
         * @param color  The color of the item.
         * @param text   The text of the item.
         * @param filter Filters used to chose the item.
         * @param index  The index of the item.
         */
        public AdvancedItem(final short color, final String text, final short filter, final int index) {
            // children stays null here and changes only through setChildren, so readers must check
            // for null before iterating.
            this.color = color;
            this.text = text;
            this.filter = filter;
            this.index = index;
        }

        /**
         * @return The color of the item.
         */
        public short getColor() {
            return color;
        }

        /**
         * @param color The color of the item.
         */
        public void setColor(final short color) {
            this.color = color;
        }

        /**
         * @return The text of the item.
         */
        public String getText() {
            return text;
        }

        /**
         * @param text The text of the item.
         */
        public void setText(final String text) {
            this.text = text;
        }

        /**
         * @return Filters used to chose the item.
         */
        public short getFilter() {
            return filter;
        }

        /**
         * @param filter Filters used to chose the item.
         */
        public void setFilter(final short filter) {
            this.filter = filter;
        }

        /**
         * @return The index of the item.
         */
        public int getIndex() {
            return index;
        }

        /**
         * @param index The index of the item.
         */
        public void setIndex(final int index) {
            this.index = index;
        }

        /**
         * @return The children of the item if there are.
         */
        public AdvancedItem[] getChildren() {
            // Returns the stored array itself, which may be null. Changing its elements changes
            // this item.
            return children;
        }

        /**
         * @param children The children of the item if there are.
         */
        public void setChildren(final AdvancedItem[] children) {
            // Keeps the caller's array reference without copying it. Null means no children.
            this.children = children;
        }

    }

}
