/*
 * Picks the closest candidate from a list: points by Manhattan distance to a target, and
 * frame-rate ranges by the summed distance of both bounds to a target rate.
 */
package com.netease.nrtc.video.capture;

import com.netease.nrtc.base.Point;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NearestFinder {
    public static Point findNearest(List<Point> list, final int x, final int y) {
        // Collections.min throws NoSuchElementException on an empty list.
        return Collections.min(list, new DistanceComparator<Point>() {
            @Override
            int distance(Point o) {
                return Math.abs(x - o.x) + Math.abs(y - o.y);
            }
        });
    }

    public static CameraCaptureFormat.FpsRange findNearestEntry(List<CameraCaptureFormat.FpsRange> list, int fps) {
        // Range bounds are compared in thousandths of a frame per second.
        int target = fps * 1000;
        // With fps 0 this starting bound is 0, so nothing beats it and null is returned; an empty
        // list also yields null.
        int bestDistance = target * 100;
        CameraCaptureFormat.FpsRange best = null;
        for (CameraCaptureFormat.FpsRange range : list) {
            // For fps 30 the target is 30000. A range of 15000–30000 scores 15000 and 30000–30000
            // scores 0, so the exact range wins. On a tie the earlier entry is kept because the
            // test is strict.
            int distance = Math.abs(target - range.min) + Math.abs(target - range.max);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = range;
            }
        }
        return best;
    }

    private static abstract class DistanceComparator<T> implements Comparator<T> {
        private DistanceComparator() {
        }

        @Override
        public int compare(T lhs, T rhs) {
            return distance(lhs) - distance(rhs);
        }

        abstract int distance(T t);
    }
}
