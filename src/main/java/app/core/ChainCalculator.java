/*
 * Computes how much space a run of widgets needs along one axis by walking the anchor dependency
 * graph. A calculator begins with one widget as both start and end, and addWidget appends widgets
 * and moves the end. computeSpan measures from the start widget alone. It uses maximumPosition to
 * push offsets forward from start anchors and minimumPosition to push them backward from end
 * anchors, adding margins and measured sizes along the way. Each instance takes a sequential index
 * from the static counter.
 */
package app.core;

import java.util.ArrayList;

public class ChainCalculator {
  public int mode = 0;
  public boolean locked = false;
  public int orientation;
  public WidgetSpan start = null;
  public WidgetSpan end = null;
  public int index;
  public ArrayList widgets = new ArrayList();
  /**
   * Supplies each new instance's index; it only ever increases.
   */
  public static int instanceCount = 0;

  public ChainCalculator(WidgetSpan startWidget, int orientation) {
    index = instanceCount;
    instanceCount++;
    start = startWidget;
    end = startWidget;
    this.orientation = orientation;
  }

  /**
   * Returns 0 unless the start widget fits axis n: a GuideSpan needs a matching orientation, and
   * otherwise n == 0 needs a HorizontalSpan and any other n a VerticalSpan.
   */
  public long computeSpan(ListEvent graph, int n) {
    if (start instanceof GuideSpan) {
      GuideSpan guideline = (GuideSpan) start;
      if (guideline.orientation != n) {
        return 0;
      }
    } else if (n == 0) {
      if (!(start instanceof HorizontalSpan)) {
        return 0;
      }
    } else {
      if (!(start instanceof VerticalSpan)) {
        return 0;
      }
    }
    SpanNode startAnchor = (n == 0 ? graph.horizontalSpan : graph.verticalSpan).startNode;
    SpanNode endAnchor = (n == 0 ? graph.horizontalSpan : graph.verticalSpan).endNode;
    // Whether the start widget's anchors target the graph's own start and end anchors for this
    // axis selects one of the four size cases below.
    boolean isStartEnd = start.startNode.targets.contains(startAnchor);
    boolean isEndEnd = start.endNode.targets.contains(endAnchor);
    long startCenter = start.measuredSize();
    long size = 0;
    long sizeMatchConstraint = 0;
    if (isStartEnd && isEndEnd) {
      long startPosition = maximumPosition(start.startNode, 0);
      long endPosition = minimumPosition(start.endNode, 0);
      long startSide = startPosition - startCenter;
      int startMargin = start.endNode.margin;
      if (startSide >= -startMargin) {
        startSide += startMargin;
      }
      int endMargin = start.startNode.margin;
      long endSide = -endPosition - startCenter - endMargin;
      if (endSide >= endMargin) {
        endSide -= endMargin;
      }
      float percent = start.owner.getBias(n);
      // A bias of 0 or below would put a zero or negative divisor under endSide, so the extra
      // space is taken as 0 instead.
      if (percent > 0) {
        sizeMatchConstraint = (long) (startSide / (1 - percent) + endSide / percent);
      } else {
        sizeMatchConstraint = 0;
      }
      // Splits the extra space by the bias and rounds each part. Example: extra space 100, bias
      // 0.5, measured size 20 gives 50 + 20 + 50 = 120, to which the start margin is added and the
      // end margin subtracted.
      size = (long) (sizeMatchConstraint * percent + 0.5f)
          + startCenter + (long) (sizeMatchConstraint * (1 - percent) + 0.5f);
      size = start.startNode.margin + size
        - start.endNode.margin;
    } else if (isStartEnd) {
      // Only the start is attached, so the result is the larger of the farthest forward reach and
      // the start margin plus the measured size. Example: margin 8 and size 40 give at least 48.
      size = Math.max(maximumPosition(start.startNode, start.startNode.margin), start.startNode.margin + startCenter);
    } else if (isEndEnd) {
      // Only the end is attached: this mirrors the start case, and minimumPosition walks offsets
      // backward, so its result is negated.
      size = Math.max(-minimumPosition(start.endNode, start.endNode.margin), -start.endNode.margin + startCenter);
    } else {
      // With neither side attached, only the margins and the measured size count.
      size = start.startNode.margin + start.measuredSize() - start.endNode.margin;
    }
    return size;
  }

  /**
   * Follows each dependent anchor recursively, adding that anchor's margin to the running offset,
   * and keeps the smallest offset reached. Anchors on the same widget are skipped. Reaching the
   * widget's end anchor also steps back by its measured size to its start anchor. A RootSpan stops
   * the walk and returns initial.
   */
  public final long minimumPosition(SpanNode node, long initial) {
    WidgetSpan uiWidget = node.span;
    if (uiWidget instanceof RootSpan) {
      return initial;
    }
    long value = initial;
    int listsize = node.dependents.size();
    for (int i = 0; i < listsize; i++) {
      SpanLink next = (SpanLink) node.dependents.get(i);
      if (next instanceof SpanNode) {
        SpanNode original = (SpanNode) next;
        if (original.span == uiWidget) {
          continue;
        }
        long size = original.margin + initial;
        value = Math.min(value, minimumPosition(original, size));
      }
    }
    if (node == uiWidget.endNode) {
      long l = initial - uiWidget.measuredSize();
      value = Math.min(value, minimumPosition(uiWidget.startNode, l));
      value = Math.min(value, l - (long) uiWidget.startNode.margin);
    }
    return value;
  }

  /**
   * Mirror of minimumPosition: it keeps the largest offset reached and steps forward by the
   * measured size from a start anchor to the widget's end anchor.
   */
  public final long maximumPosition(SpanNode node, long initial) {
    WidgetSpan uiWidget = node.span;
    if (uiWidget instanceof RootSpan) {
      return initial;
    }
    long value = initial;
    int listSize = node.dependents.size();
    for (int i = 0; i < listSize; i++) {
      SpanLink next = (SpanLink) node.dependents.get(i);
      if (next instanceof SpanNode) {
        SpanNode original = (SpanNode) next;
        if (original.span == uiWidget) {
          continue;
        }
        long size = original.margin + initial;
        value = Math.max(value, maximumPosition(original, size));
      }
    }
    if (node == uiWidget.startNode) {
      long l = initial + uiWidget.measuredSize();
      value = Math.max(value, maximumPosition(uiWidget.endNode, l));
      value = Math.max(value, l - (long) uiWidget.endNode.margin);
    }
    return value;
  }

  /**
   * The start widget stays the one given to the constructor; only the end moves.
   */
  public void addWidget(WidgetSpan widget) {
    widgets.add(widget);
    end = widget;
  }
}
