package jaltaria.model;

/**
 * <p>Structure contains a collection static class to represent results for a
 * type.</p>
 */
public class Structure {

    /**
     * StructureItem represents an item for a type.
     */
    public static class StructureItem {

        /**
         * The color of the item.
         */
        private short color;

        /**
         * The text of the item.
         */
        private String text;

        /**
         * The number of occurrences of the item.
         */
        private int count;

        /**
         * The children of the item.
         */
        private StructureItem[] children;

        /**
         * The children of the item, as indexes and counts.
         */
        private StructureItems childrens;

        /**
         * Creates a new empty {@link StructureItem}.
         */
        public StructureItem() {
        }

        /**
         * @param color The color of the item.
         * @param text  The text of the item.
         * @param count The number of occurrences of the item.
         */
        public StructureItem(final short color, final String text, final int count) {
            // children and childrens stay null here and are set only through their setters.
            this.color = color;
            this.text = text;
            this.count = count;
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
         * @return The number of occurrences of the item.
         */
        public int getCount() {
            return count;
        }

        /**
         * @param count The number of occurrences of the item.
         */
        public void setCount(final int count) {
            this.count = count;
        }

        /**
         * @return The children of the item.
         */
        public StructureItem[] getChildren() {
            // Returns the stored array itself, which may be null.
            return children;
        }

        /**
         * @param children The children of the item.
         */
        public void setChildren(final StructureItem[] children) {
            // Keeps the caller's array reference without copying it.
            this.children = children;
        }

        /**
         * @return The children of the item, as indexes and counts.
         */
        public StructureItems getChildrens() {
            return childrens;
        }

        /**
         * @param childrens The children of the item, as indexes and counts.
         */
        public void setChildrens(final StructureItems childrens) {
            // Independent of children: setting one never updates the other, so the two can
            // disagree.
            this.childrens = childrens;
        }

    }

    /**
     * StructureItems represent a collection of items for a type.
     */
    public static class StructureItems {

        /**
         * The color of the items.
         */
        private short color;

        /**
         * All indexes of the items.
         */
        private int[] indexes;

        /**
         * All numbers of occurrences of the items.
         */
        private int[] counts;

        /**
         * @param color   The color of the items.
         * @param indexes All indexes of the items.
         * @param counts  All numbers of occurrences of the items.
         */
        public StructureItems(final short color, final int[] indexes, final int[] counts) {
            // Both arrays are stored as given. No check is made that indexes and counts have the
            // same length.
            this.color = color;
            this.indexes = indexes;
            this.counts = counts;
        }

        /**
         * @return The color of the items.
         */
        public short getColor() {
            return color;
        }

        /**
         * @param color The color of the items.
         */
        public void setColor(final short color) {
            this.color = color;
        }

        /**
         * @return All indexes of the items.
         */
        public int[] getIndexes() {
            // Returns the stored array itself. Changing its elements changes this object.
            return indexes;
        }

        /**
         * @param indexes All indexes of the items.
         */
        public void setIndexes(final int[] indexes) {
            this.indexes = indexes;
        }

        /**
         * @return All numbers of occurrences of the items.
         */
        public int[] getCounts() {
            // Returns the stored array itself. Changing its elements changes this object.
            return counts;
        }

        /**
         * @param counts All numbers of occurrences of the items.
         */
        public void setCounts(final int[] counts) {
            this.counts = counts;
        }

    }

}
