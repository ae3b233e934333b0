/*
 * Holds a rectangular puzzle grid, either parsed from JSON or built from a ready Cell array, and
 * links each cell to its four neighbours. It writes the layout and the filled-in content back to
 * JSON. Each Cell follows those links to collect the run of kind-3 cells through it in either
 * direction (a "word") and caches that run. Two direction methods pick horizontal or vertical from
 * the kinds and contents of neighbouring cells and store the choice in one static field shared by
 * every cell. Both constructors set each cell's spec and neighbours, and the word, direction and
 * scaled* methods need that done first.
 */
package com.obnomex.pdf.puzzle;

import com.obnomex.pdf.interactive.InteractiveSpec;

import app.types.ProductTypes;

import java.lang.reflect.Array;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleSpec extends InteractiveSpec {

    /**
     * The JSON constructor maps the exact strings GENERIC, SOLUTION_WORD and SUDOKU to these
     * values and any other string to INVALID; the array constructor picks SOLUTION_WORD for a
     * single row and GENERIC otherwise.
     */
    public static enum PuzzleType {
        INVALID,
        GENERIC,
        SOLUTION_WORD,
        SUDOKU
    }

    public static enum Direction {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * A Cell has no spec and no neighbours until a PuzzleSpec constructor assigns them, so scaled*
     * calls on a lone Cell dereference a null spec.
     */
    public static class Cell {

        protected PuzzleSpec spec;
        /**
         * Neighbour links stay null at the grid edges and beside holes, that is, positions with no
         * Cell.
         */
        protected Cell leftCell;
        protected Cell upCell;
        protected Cell rightCell;
        protected Cell downCell;
        /**
         * Filled lazily by horizontalWord and verticalWord and never cleared. Several cells of one
         * word can hold the same array instance, so changing its contents changes it for all of
         * them.
         */
        protected Cell[] horizontalWordCache;
        protected Cell[] verticalWordCache;
        // 1 for any "t" value other than "n" or "e", 2 for "n", 3 for "e"
        protected int kind;

        protected int column;
        protected int row;

        /**
         * Unscaled box coordinates; the scaled* methods multiply them by the spec's scaleX or
         * scaleY and round.
         */
        protected int boxLeft;
        protected int boxTop;
        protected int boxRight;
        protected int boxBottom;
        protected String content;

        /**
         * Being static, this one value is shared by every Cell, so setDirection, inferDirection or
         * guessDirection on any cell changes what getDirection and indexInWord see on all cells.
         */
        protected static Direction direction;

        public Cell(int kind, int column, int row, int boxLeft, int boxTop, int boxRight, int boxBottom)
        {
            this.kind = kind;
            this.column = column;
            this.row = row;
            this.boxLeft = boxLeft;
            this.boxTop = boxTop;
            this.boxRight = boxRight;
            this.boxBottom = boxBottom;
        }

        /**
         * Rounds to the nearest int, with halves rounding up: a scaleY of 1.5 and a boxTop of 7
         * give 10.5, which becomes 11.
         */
        public int scaledTop()
        {
            return (int)Math.round(spec.scaleY * this.boxTop);
        }

        public void setContent(String content)
        {
            this.content = content;
        }

        public void setDirection(Direction direction)
        {
            this.direction = direction;
        }

        /**
         * Rules are tried in order and the first match wins. Each content check on a neighbour
         * comes after that neighbour's is*Black test in the same && chain, so a null neighbour is
         * never dereferenced.
         */
        public Direction inferDirection()
        {
            Direction dir;
            Direction horizontal = Direction.HORIZONTAL;
            Direction vertical = Direction.VERTICAL;
            Cell[] hWord = this.horizontalWord();
            Cell[] vWord = this.verticalWord();
            //If the word is formed by one or two horizontal cells and many vertical ones and this cell is either the top-most cell or the bottom-most
            //cell, then the word is vertical.
            if (hWord.length <= 2 && vWord.length > 2 && (this.row == 0 || this.row == this.spec.rows - 1))
            {
                dir = vertical;
            }
            //If the word is formed by one or two vertical cells and many horizontal ones and the vertical word starts in the first column or
            //ends in the last row, then the word is horizontal.
            else if (hWord.length > 2 && vWord.length <= 2 && (vWord[0].column == 0 || vWord[vWord.length - 1].row == this.spec.rows - 1))
            {
                dir = horizontal;
            }
            else if (!this.isRightBlack() && this.isLeftBlack() && this.leftCell.hasContent() && this.isDownBlack() && this.downCell.hasContent())
            {
                dir = horizontal;
            }
            else if (this.isDownBlack() && this.downCell.isEmpty() && this.isUpBlack() && this.upCell.hasContent() && this.isRightBlack() && this.rightCell.hasContent())
            {
                dir = vertical;
            }
            else if (this.isDownBlack() && this.downCell.isEmpty() && this.isUpBlack() && this.upCell.isEmpty() && this.isLeftBlack() && this.leftCell.hasContent() && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (this.isRightBlack() && this.rightCell.isEmpty() && this.isLeftBlack() && this.leftCell.isEmpty() && this.isUpBlack() && this.upCell.hasContent() && this.isDownBlack())
            {
                dir = vertical;
            }
            else if (this.isDownBlack() && this.downCell.hasContent() && this.isUpBlack() && this.isLeftBlack() && this.leftCell.hasContent() && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (this.isRightBlack() && this.rightCell.isEmpty() && !this.isLeftBlack() && this.isUpBlack() && this.upCell.hasContent() && this.isDownBlack())
            {
                dir = vertical;
            }
            else if (this.row == 0 && this.column == 0 && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (this.row == 0 && this.isDownBlack())
            {
                dir = vertical;
            }
            else if (this.column == 0 && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (!this.isLeftBlack() && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (!this.isUpBlack() && this.isDownBlack())
            {
                dir = vertical;
            }
            else if (!this.isDownBlack() && this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (!this.isRightBlack() && this.isDownBlack())
            {
                dir = vertical;
            }
            else if (!this.isRightBlack() && !this.isDownBlack() && this.isLeftBlack() && !this.isUpBlack())
            {
                dir = horizontal;
            }
            else if (!this.isRightBlack() && !this.isDownBlack() && !this.isLeftBlack() && this.isUpBlack())
            {
                dir = vertical;
            }
            else if (!this.isRightBlack() && !this.isDownBlack() && this.isUpBlack() && this.upCell.isEmpty() && this.isLeftBlack() && this.leftCell.hasContent())
            {
                dir = horizontal;
            }
            else if (!this.isRightBlack() && !this.isDownBlack() && this.isUpBlack() && this.upCell.hasContent() && this.isLeftBlack() && this.leftCell.isEmpty())
            {
                dir = vertical;
            }
            else if (!this.isRightBlack() && !this.isDownBlack() && this.isUpBlack() && this.upCell.hasContent() && this.isLeftBlack() && this.leftCell.hasContent())
            {
                dir = horizontal;
            }
            else if (this.isRightBlack())
            {
                dir = horizontal;
            }
            else if (this.isDownBlack())
            {
                dir = vertical;
            }
            else
            {
                //If nothing else could be inferred, we resort to the default.
                dir = horizontal;
            }
            // Assigning the static field makes this result visible to every cell.
            return this.direction = dir;
        }

        /**
         * Decides from whether the cell just before this one in each word is filled. When no rule
         * matches it returns null and also stores null in the shared field, and indexInWord then
         * returns -1.
         */
        public Direction guessDirection()
        {
            Direction newDirection = null;

            Direction horizontal = Direction.HORIZONTAL;
            Direction vertical = Direction.VERTICAL;
            Cell[] horizontalWord = this.horizontalWord();
            Cell[] verticalWord = this.verticalWord();

            // These indexes are -1 when this cell is not in the returned array; the > 0 tests
            // below keep -1 from being used as an index.
            int indexHWord = indexIn(this, horizontalWord);
            int indexVWord = indexIn(this, verticalWord);

            // This cell ends its horizontal word, and the kind-3 cell to its left is filled.
            if (horizontalWord[horizontalWord.length - 1] == this && this.isLeftBlack() && this.leftCell.hasContent())
            {
                newDirection = horizontal;
            }
            else if (verticalWord[verticalWord.length - 1] == this && this.isUpBlack() && this.upCell.hasContent())
            {
                newDirection = vertical;
            }
            else if (indexHWord > 0 && horizontalWord[indexHWord - 1].hasContent() && (indexVWord == 0 ||  verticalWord[indexVWord - 1].isEmpty()))
            {
                newDirection = horizontal;
            }
            else if (indexVWord > 0 && verticalWord[indexVWord - 1].hasContent() && (indexHWord == 0 ||  horizontalWord[indexHWord - 1].isEmpty()))
            {
                newDirection = vertical;
            }

            return this.direction = newDirection;
        }

        public Cell getDownCell() {
            return downCell;
        }

        /**
         * True only for an existing neighbour of kind 3, which the JSON constructor gives to cells
         * whose "t" is "e".
         */
        public boolean isDownBlack()
        {
            return this.downCell != null && this.downCell.kind == 3;
        }

        public Cell getLeftCell() {
            return leftCell;
        }

        public boolean isLeftBlack()
        {
            return this.leftCell != null && this.leftCell.kind == 3;
        }

        public Cell getRightCell() {
            return rightCell;
        }

        public boolean isRightBlack()
        {
            return this.rightCell != null && this.rightCell.kind == 3;
        }

        public Cell getUpCell() {
            return upCell;
        }

        public boolean isUpBlack()
        {
            return this.upCell != null && this.upCell.kind == 3;
        }

        public String getContent() {
            return content;
        }

        public Direction getDirection() {
            return direction;
        }

        /**
         * The left walk moves back through kind-3 neighbours, then the right walk counts forward
         * from the leftmost cell reached, and finally the array is filled left to right. If either
         * walk meets a neighbour that already has a cache, that array is reused. Example: columns
         * 2 to 4 are kind 3, column 1 is not, and no caches exist. Called on column 3, the left
         * walk stops at column 2, the right walk counts 3, and [c2, c3, c4] is cached on column 3
         * only.
         */
        public Cell[] horizontalWord()
        {
            if (this.horizontalWordCache != null)
                return this.horizontalWordCache;
            Cell cell = this;
            Cell previousCell;
            Cell[] previousHWord;
            while (true)
            {
                previousCell = cell.leftCell;
                if (previousCell == null || previousCell.kind != 3)
                    break;
                // Reusing a neighbour's cached word skips the rest of the walk, and the cells
                // share one array.
                previousHWord = previousCell.horizontalWordCache;
                if (previousHWord != null) {
                    this.horizontalWordCache = previousHWord;
                    return previousHWord;
                }
                cell = previousCell;
            }
            int length = 1;
            Cell nextCell = cell;
            Cell[] nextHWord;
            while (true)
            {
                nextCell = nextCell.rightCell;
                // The loop stops at the first missing or non-kind-3 cell; length counts the start
                // cell plus every kind-3 cell passed.
                if (nextCell == null || nextCell.kind != 3)
                    break;
                length++;
                nextHWord = nextCell.horizontalWordCache;
                if (nextHWord != null) {
                    this.horizontalWordCache = nextHWord;
                    return nextHWord;
                }
            }
            this.horizontalWordCache = new Cell[length];
            // Starts from the leftmost cell that the left walk reached, not from this cell.
            for (int i = 0; i < this.horizontalWordCache.length; i++, cell = cell.rightCell) {
                this.horizontalWordCache[i] = cell;
            }
            return this.horizontalWordCache;
        }

        public PuzzleSpec getSpec() {
            return spec;
        }

        public int getKind() {
            return kind;
        }

        /**
         * Works the same way as horizontalWord, walking up to the top of the run and then down.
         */
        public Cell[] verticalWord()
        {
            if (this.verticalWordCache != null)
                return this.verticalWordCache;
            Cell cell = this;
            Cell previousCell;
            Cell[] previousVWord;
            while (true)
            {
                previousCell = cell.upCell;
                if (previousCell == null || previousCell.kind != 3)
                    break;
                previousVWord = previousCell.verticalWordCache;
                if (previousVWord != null) {
                    this.verticalWordCache = previousVWord;
                    return previousVWord;
                }
                cell = previousCell;
            }
            int length = 1;
            Cell nextCell = cell;
            Cell[] nextVWord;
            while (true)
            {
                nextCell = nextCell.downCell;
                if (nextCell == null || nextCell.kind != 3)
                    break;
                length++;
                nextVWord = nextCell.verticalWordCache;
                if (nextVWord != null) {
                    this.verticalWordCache = nextVWord;
                    return nextVWord;
                }
            }
            this.verticalWordCache = new Cell[length];
            for (int i = 0; i < this.verticalWordCache.length; i++, cell = cell.downCell) {
                this.verticalWordCache[i] = cell;
            }
            return this.verticalWordCache;
        }

        /**
         * Chooses the word from the shared static direction; when that is null, word stays null
         * and indexIn returns -1.
         */
        public int indexInWord(Cell cell)
        {
            Cell[] word = null;
            if (this.direction == Direction.HORIZONTAL)
                word = this.horizontalWord();
            else if (this.direction == Direction.VERTICAL)
                word = this.verticalWord();
            return indexIn(cell, word);
        }

        /**
         * Matches by reference (==), not equals. Returns the first matching position, or -1 for a
         * null word or no match.
         */
        public int indexIn(Cell target, Cell[] word)
        {
            int index = -1;
            if (word != null)
            {
                for (int i = 0; i < word.length; i++)
                {
                    if (word[i] == target)
                    {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        /**
         * Only null counts as empty; an empty string counts as content.
         */
        public boolean isEmpty()
        {
            return this.content == null;
        }

        public boolean hasContent()
        {
            return this.content != null;
        }

        public int scaledBottom()
        {
            return (int)Math.round(spec.scaleY * this.boxBottom);
        }

        /**
         * The shift halves the sum and rounds down for non-negative values: a left of 10 and a
         * right of 15 give 12.
         */
        public int scaledCenterX()
        {
            return (this.scaledLeft() + this.scaledRight()) >> 1;
        }

        public int scaledCenterY()
        {
            return (this.scaledTop() + this.scaledBottom()) >> 1;
        }

        public int scaledHeight()
        {
            return this.scaledBottom() - this.scaledTop();
        }

        public int scaledLeft()
        {
            return (int)Math.round(spec.scaleX * this.boxLeft);
        }

        public int scaledRight()
        {
            return (int)Math.round(spec.scaleX * this.boxRight);
        }

        /**
         * getString, getJSONArray and getInt throw JSONException when "t" or "b" is missing or has
         * the wrong type.
         */
        public Cell(JSONObject jsonObject, int column, int row) throws JSONException {
            String typeString = jsonObject.getString("t");
            // "n" gives kind 2, "e" gives kind 3, and any other string gives kind 1.
            this.kind = "n".equals(typeString) ? 2 : "e".equals(typeString) ? 3 : 1;
            this.column = column;
            this.row = row;
            // The null default leaves the cell empty when "c" is absent.
            this.content = jsonObject.optString("c", null);
            // "b" holds four integers in the order left, top, right, bottom.
            JSONArray box = jsonObject.getJSONArray("b");
            this.boxLeft = box.getInt(0);
            this.boxTop = box.getInt(1);
            this.boxRight = box.getInt(2);
            this.boxBottom = box.getInt(3);
        }
    }

    /**
     * Indexed [row][column]; a null entry is a hole.
     */
    protected Cell cells[][];
    protected PuzzleType type;
    protected int rows;
    protected int columns;

    /**
     * Builds in two passes: the first creates every Cell and the second links neighbours, because
     * linking needs the whole row above and below already filled.
     */
    public PuzzleSpec(JSONObject object) throws JSONException {
        super(object);
        JSONObject jsonObject = object.optJSONObject("specData");
        String typeString = jsonObject.getString("type");
        this.type = typeString.equals("GENERIC") ? PuzzleType.GENERIC : typeString.equals("SOLUTION_WORD") ? PuzzleType.SOLUTION_WORD : typeString.equals("SUDOKU") ? PuzzleType.SUDOKU : PuzzleType.INVALID;
        this.rows = jsonObject.getInt("verticalCellsCount");
        this.columns = jsonObject.getInt("horizontalCellsCount");
        JSONArray rowsJson = jsonObject.getJSONArray("cells");
        // Creates a rows by columns array whose entries all start as null.
        this.cells = (Cell[][])Array.newInstance(Cell.class, new int[] { this.rows, this.columns });
        for (int rowIndex = 0; rowIndex < this.rows; rowIndex++)
        {
            JSONArray row = rowsJson.getJSONArray(rowIndex);
            for (int columnIndex = 0; columnIndex < this.columns; columnIndex++)
            {
                JSONObject cellJson = row.getJSONObject(columnIndex);
                // An empty JSON object leaves a hole at that position.
                if (cellJson.length() > 0)
                {
                    Cell cell = new Cell(cellJson, columnIndex, rowIndex);
                    cell.spec = this;
                    this.cells[rowIndex][columnIndex] = cell;
                }
            }
        }
        // Links are only set on existing cells; a link that points at a hole stays null.
        for (int rowIndex = 0; rowIndex < this.rows; rowIndex++)
        {
            for (int columnIndex = 0; columnIndex < this.columns; columnIndex++)
            {
                Cell cell = this.cells[rowIndex][columnIndex];
                if (cell != null)
                {
                    if (rowIndex > 0)
                    {
                        cell.upCell = this.cells[rowIndex - 1][columnIndex];
                    }
                    if (rowIndex < this.rows - 1)
                    {
                        cell.downCell = this.cells[rowIndex + 1][columnIndex];
                    }
                    if (columnIndex > 0)
                    {
                        cell.leftCell = this.cells[rowIndex][columnIndex - 1];
                    }
                    if (columnIndex < this.columns - 1)
                    {
                        cell.rightCell = this.cells[rowIndex][columnIndex + 1];
                    }
                }
            }
        }
    }

    public Cell[][] getCells() {
        return cells;
    }

    /**
     * Writes the same shape the JSON constructor reads: type, the two counts, and a row-major
     * "cells" array.
     */
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", type);
        r.put("horizontalCellsCount", columns);
        r.put("verticalCellsCount", rows);
        JSONArray wordCells = new JSONArray();
        for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
            JSONArray cubeCells = new JSONArray();
            for (int columnIndex = 0; columnIndex < cells[rowIndex].length; columnIndex++) {
                Cell cell = cells[rowIndex][columnIndex];
                if (cell == null) {
                    // An empty object is written for a hole, which the JSON constructor reads back
                    // as a hole.
                    cubeCells.put(new JSONObject());
                } else {
                    JSONObject cellObject = null;
                    try {
                        cellObject = new JSONObject();

                        // type
                        String type = "";
                        // A result of 1 writes "n", 2 writes "e", and any other result writes an
                        // empty "t".
                        switch (ProductTypes.ordinal(cell.kind)) {
                            case 1: type = "n"; break;
                            case 2: type = "e"; break;
                        }
                        cellObject.put("t", type);

                        // content
                        if (cell.content != null) {
                            cellObject.put("c", cell.content);
                        }

                        // box
                        JSONArray box = new JSONArray();
                        box.put(cell.boxLeft);
                        box.put(cell.boxTop);
                        box.put(cell.boxRight);
                        box.put(cell.boxBottom);
                        cellObject.put("b", box);
                    } catch (Throwable t) {
                        // If building a cell's object throws anything, a null entry is put in its
                        // place.
                        cellObject = null;
                    }

                    cubeCells.put(cellObject);
                }
            }
            wordCells.put(cubeCells);
        }
        r.put("cells", wordCells);
        return r;
    }

    @Override
    public String buildKey() {
        StringBuilder builder = new StringBuilder();
        builder.append("io").append('_').append(toKeyPart(getIdentifier())).append('_').append(columns).append('_').append(rows).append('_');
        // The >> 5 drops the low five bits, so for example 100 becomes 3, and bounds within the
        // same 32-unit step give the same key.
        builder.append(getLeft() >> 5).append('_').append(getTop() >> 5).append('_').append(getRight() >> 5).append('_').append(getBottom() >> 5);
        // checksum over the layout: one bit per cell, set for kind 3, fed to the CRC every 8 cells
        CRC32 crc32 = new CRC32();
        int accum = 0;
        int currentBit = 0;
        for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
            for (int columnIndex = 0; columnIndex < cells[rowIndex].length; columnIndex++) {
                if (accum == 8) {
                    // CRC32.update(int) takes only the low eight bits of currentBit.
                    crc32.update(currentBit);
                    accum = 0;
                }
                Cell cell = cells[rowIndex][columnIndex];
                if (cell != null && cell.kind == 3) {
                    currentBit |= 1;
                }
                currentBit <<= 1;
                accum++;
            }
        }
        // Flushes the last group. With 9 cells the loop updates once, at the start of the ninth
        // cell, and this flushes the one that follows; with 8 cells only this flush runs.
        if (accum > 0) {
            crc32.update(currentBit);
        }
        long crcValue = crc32.getValue();
        // Long.toHexString writes no leading zeros, so the length of this part can vary.
        builder.append('_').append(Long.toHexString(crcValue));
        return builder.toString();
    }

    @Override
    public boolean applyContent(JSONObject jsonObject) {
        if (jsonObject == null) {
            return true;
        }
        try {
            JSONArray cellsContent = jsonObject.getJSONArray("cellsContent");
            for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
                JSONArray cellRowContent = cellsContent.getJSONArray(rowIndex);
                for (int columnIndex = 0; columnIndex < cells[rowIndex].length; columnIndex++) {
                    Cell cell = cells[rowIndex][columnIndex];
                    if (cell != null) {
                        // A cell entry without "c" clears that cell's content to null.
                        String contentString = cellRowContent.getJSONObject(columnIndex).optString("c", null);
                        cells[rowIndex][columnIndex].content = contentString;
                    }
                }
            }
        } catch (Throwable t) {
            // An exception stops the loop, so cells already updated keep their new content and
            // false is returned.
            t.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public JSONObject contentToJson() throws JSONException {
        // "ts" is whole seconds since the epoch.
        JSONObject r = new JSONObject();
        // timestamp
        r.put("ts", System.currentTimeMillis() / 1000L);
        // content
        JSONArray wordCells = new JSONArray();
        for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
            JSONArray cubeCells = new JSONArray();
            for (int columnIndex = 0; columnIndex < cells[rowIndex].length; columnIndex++) {
                Cell cell = cells[rowIndex][columnIndex];
                // An object is written for every position, empty for holes and empty cells, so the
                // arrays keep the grid shape that applyContent reads by index.
                JSONObject cellObject = new JSONObject();
                String content = cell == null ? null : cell.content;
                if (content != null) {
                    cellObject.put("c", content);
                }
                cubeCells.put(cellObject);
            }
            wordCells.put(cubeCells);
        }
        r.put("cellsContent", wordCells);
        return r;
    }

    /**
     * Finds the first cell whose scaled box contains the point, with the edges included; returns
     * null when none does.
     */
    public Cell cellAt(float xPosition, float yPosition) {
        for (int indexY = 0; indexY < rows; indexY++) {
            for (int indexX = 0; indexX < columns; indexX++) {
                Cell cell = cells[indexY][indexX];
                if (cell == null) {
                    continue;
                }
                // Skips the rest of the row once the point lies more than one cell height outside
                // this cell. Example: with a top of 100 and a bottom of 120, any y below 80 or
                // above 140 moves on to the next row.
                if (yPosition < (cell.scaledTop() - cell.scaledHeight()) || yPosition > cell.scaledBottom() + cell.scaledHeight()) {
                    break;
                }
                if (yPosition < cell.scaledTop() || yPosition > cell.scaledBottom()) {
                    continue;
                }
                if (xPosition < cell.scaledLeft() || xPosition > cell.scaledRight()) {
                    continue;
                }
                return cell;
            }
        }
        return null;
    }

    /**
     * cells must have at least one row, because columns is read from cells[0].
     */
    public PuzzleSpec(int width, int height, Cell cells[][]) {
        super(InteractiveSpec.Type.CROSSWORD);
        this.columns = cells[0].length;
        this.rows = cells.length;
        if (this.rows == 1) {
            type = PuzzleType.SOLUTION_WORD;
        } else {
            type = PuzzleType.GENERIC;
        }
        this.cells = cells;
        // The bounds start inverted and widen to the union of all cell boxes; with no cells
        // present they stay width, height, 0, 0.
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
            for (int columnIndex = 0; columnIndex < cells[rowIndex].length; columnIndex++) {
                Cell cell = cells[rowIndex][columnIndex];
                if (cell == null) {
                    continue;
                }
                cell.spec = this;
                if (cell.boxLeft < left) {
                    left = cell.boxLeft;
                }
                if (cell.boxTop < top) {
                    top = cell.boxTop;
                }
                if (cell.boxRight > right) {
                    right = cell.boxRight;
                }
                if (cell.boxBottom > bottom) {
                    bottom = cell.boxBottom;
                }
                // Linking can happen in this same loop because the whole array is already filled.
                if (rowIndex > 0)
                {
                    cell.upCell = this.cells[rowIndex - 1][columnIndex];
                }
                if (rowIndex < rows - 1)
                {
                    cell.downCell = this.cells[rowIndex + 1][columnIndex];
                }
                if (columnIndex > 0)
                {
                    cell.leftCell = this.cells[rowIndex][columnIndex - 1];
                }
                if (columnIndex < columns - 1)
                {
                    cell.rightCell = this.cells[rowIndex][columnIndex + 1];
                }
            }
        }
        setBounds(width, height, left, top, right, bottom);
    }

}
