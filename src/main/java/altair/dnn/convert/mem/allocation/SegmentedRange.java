/*
 * Keeps a set of integers as an ordered list of Guava ranges, made only through the static
 * factories because every constructor is private. The list and the cached size and emptiness flag
 * are fixed at construction and never changed, so an instance can be shared. contains checks the
 * outer bounds before scanning, and span merges two range lists in one ordered sweep. equals
 * compares range by range, so two sets holding the same integers but split into different ranges
 * compare unequal.
 */
package altair.dnn.convert.mem.allocation;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A sorted set of integers kept as a list of ranges, implemented on top of Guava's Range class.
 */
public class SegmentedRange {
    /**
     * Kept in ascending order by every factory that builds more than one range; contains and span
     * rely on that order.
     */
    private final List<Range<Integer>> ranges;
    /**
     * Cached from the list at construction; it stays valid because the list is never modified
     * afterwards.
     */
    private final int rangesSize;
    private final boolean isEmpty;

    private SegmentedRange() {
        this.ranges = new ArrayList<>();
        this.rangesSize = 0;
        this.isEmpty = true;
    }

    /**
     * Copies the given collection and keeps its order, so a caller's later changes to it have no
     * effect here.
     */
    private SegmentedRange(Collection<Range<Integer>> ranges) {
        this.ranges = new ArrayList<>(ranges);
        this.rangesSize = this.ranges.size();
        this.isEmpty = this.rangesSize == 0;
    }

    private SegmentedRange(Range<Integer> range) {
        this.ranges = new ArrayList<>();
        this.ranges.add(range);
        this.rangesSize = 1;
        this.isEmpty = false;
    }

    /**
     * Spanning a range open at the top with one open at the bottom gives a range with no bound on
     * either side, so it holds every int.
     */
    private static Range<Integer> getFullRange() {
        return Range.atLeast(-1).span(Range.atMost(1));
    }

    /**
     * Turns a lower bound into the first integer actually in the range, e.g. (3..7] gives 4; the
     * range must have a lower bound, since Guava's lowerEndpoint throws otherwise.
     */
    private static int getLowestItem(Range<Integer> range) {
        int addition = range.lowerBoundType() == BoundType.OPEN ? 1 : 0;
        return range.lowerEndpoint() + addition;

    }

    /**
     * Mirror of getLowestItem for the top end, e.g. [3..7) gives 6; the range must have an upper
     * bound.
     */
    private static int getHighestItem(Range<Integer> range) {
        int addition = range.upperBoundType() == BoundType.OPEN ? -1 : 0;
        return range.upperEndpoint() + addition;
    }

    public static SegmentedRange none() {
        return new SegmentedRange();
    }

    public static SegmentedRange all() {
        return new SegmentedRange(getFullRange());
    }


    public boolean contains(int value) {
        if (ranges.isEmpty()) {
            return false;
        }

        // Rejects a value outside the outer bounds before scanning each range. A missing bound, as
        // in the set built by all(), rejects nothing.
        Range<Integer> first = ranges.get(0), last = ranges.get(rangesSize - 1);
        if ((!first.hasLowerBound() || getLowestItem(first) <= value) && (!last.hasUpperBound() || getHighestItem(last) >= value)) {
            // Runs only when the value lies within the outer bounds; the first range holding it
            // ends the scan.
            for (Range<Integer> range : ranges) {
                if (range.contains(value)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    public static SegmentedRange range(int lower, BoundType lowerType,
                                       int upper, BoundType upperType) {

        return new SegmentedRange(Range.range(lower, lowerType, upper, upperType));
    }

    /**
     * Groups sorted values into closed runs of consecutive integers, e.g. {5,1,2,3,7,8} gives
     * [1..3][5..5][7..8]. A repeated value stays in the current run.
     */
    public static SegmentedRange encloseAll(Collection<Integer> values) {
        // Copies into a new list so that sorting leaves the caller's collection untouched;
        // unboxing a null element throws NullPointerException.
        List<Integer> sorted = new ArrayList<>();
        for (int value : values) {
            sorted.add(value);
        }

        int size = sorted.size();
        if (size == 0) {
            return new SegmentedRange();
        }

        Collections.sort(sorted);

        List<Range<Integer>> ranges = new ArrayList<>();

        // Traced on {5,1,2,3,7,8}: the run starts at 1, grows through 2 and 3, closes as [1..3]
        // when 5 arrives, and so on.
        int lowerBound = sorted.get(0);
        int prevValue = lowerBound;
        for (int i = 1; i < size; ++i) {
            int currValue = sorted.get(i);
            // prevValue + 1 overflows when prevValue is Integer.MAX_VALUE, but then currValue can only
            // repeat it.
            if (currValue != prevValue && currValue != prevValue + 1) {
                ranges.add(Range.closed(lowerBound, prevValue));
                lowerBound = currValue;
            }
            prevValue = currValue;
        }

        // Closes the last open run; a single input value v yields just [v..v].
        ranges.add(Range.closed(lowerBound, prevValue));

        return new SegmentedRange(ranges);
    }

    public static SegmentedRange singleton(int value) {
        return new SegmentedRange(Range.singleton(value));
    }

    /**
     * Walks both ordered lists with two indexes. When the current ranges are separated by at least
     * one missing integer, the lower one is emitted, spanned with any pending accumulation; when
     * they overlap or touch, the one that ends lower is folded into accumulatingRange and its
     * index advances. Example: this {[1..3][10..12]} with other {[4..6]}: [1..3] and [4..6] touch,
     * so [1..3] is accumulated; next [4..6] lies below [10..12] with a gap, so [1..6] is emitted,
     * then [10..12], giving {[1..6][10..12]}.
     */
    public SegmentedRange span(SegmentedRange other) {
        List<Range<Integer>> spannedRanges = new ArrayList<>();

        int i = 0, j = 0;
        boolean useSpannedRange = false;
        Range<Integer> accumulatingRange = null;

        // Continues until both lists are used up; once one side is exhausted, the other side's
        // remaining ranges are emitted one per step.
        while (i < this.rangesSize || j < other.rangesSize) {
            if (i >= this.rangesSize) {
                Range<Integer> rangeToAdd = useSpannedRange ? other.ranges.get(j).span(accumulatingRange)
                                                            : other.ranges.get(j);

                spannedRanges.add(rangeToAdd);
                accumulatingRange = null;
                useSpannedRange = false;
                ++j;
            } else if (j >= other.rangesSize) {
                Range<Integer> rangeToAdd = useSpannedRange ? this.ranges.get(i).span(accumulatingRange)
                                                            : this.ranges.get(i);

                spannedRanges.add(rangeToAdd);
                accumulatingRange = null;
                useSpannedRange = false;
                ++i;
            } else if (getHighestItem(this.ranges.get(i)) < getLowestItem(other.ranges.get(j)) - 1) {
                Range<Integer> rangeToAdd = useSpannedRange ? this.ranges.get(i).span(accumulatingRange)
                                                            : this.ranges.get(i);

                spannedRanges.add(rangeToAdd);
                accumulatingRange = null;
                useSpannedRange = false;
                ++i;
            } else if (getLowestItem(this.ranges.get(i)) - 1 > getHighestItem(other.ranges.get(j))) {
                Range<Integer> rangeToAdd = useSpannedRange ? other.ranges.get(j).span(accumulatingRange)
                                                            : other.ranges.get(j);

                spannedRanges.add(rangeToAdd);
                accumulatingRange = null;
                useSpannedRange = false;
                ++j;
            } else {
                // Only the range that ends lower is absorbed; the other stays current because it
                // may still reach later ranges.
                if (getHighestItem(this.ranges.get(i)) < getHighestItem(other.ranges.get(j))) {
                    accumulatingRange = accumulatingRange == null ? this.ranges.get(i)
                                                                  : accumulatingRange.span(this.ranges.get(i));
                    useSpannedRange = true;
                    ++i;
                } else {
                    accumulatingRange = accumulatingRange == null ? other.ranges.get(j)
                                                                  : accumulatingRange.span(other.ranges.get(j));
                    useSpannedRange = true;
                    ++j;
                }
            }
        }

        return new SegmentedRange(spannedRanges);
    }

    @Override
    public String toString() {
        // Gives Guava's text for each range between braces, e.g. {[1..3][5..5]}.
        String result = "{";
        for (Range<Integer> range : this.ranges) {
            result += range.toString();
        }
        return result + "}";
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof SegmentedRange)) {
            return false;
        }

        SegmentedRange segmentedRange = (SegmentedRange)object;

        // Compared pairwise, [1..2][3..4] and [1..4] hold the same integers but differ here.
        if (this.rangesSize != segmentedRange.rangesSize) {
            return false;
        }


        for (int i = 0; i < rangesSize; ++i) {
            if (!this.ranges.get(i).equals(segmentedRange.ranges.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same list that equals compares, so equal instances hash alike.
        return ranges.hashCode();
    }
}
