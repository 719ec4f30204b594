/*
 * Holds typed references to the views of the measure-screen layout, so a screen can use them
 * without repeated lookups. inflate builds the layout from its resource, adds it to the parent if
 * asked, and then hands the root to bind. bind looks up each required child by ID in a fixed
 * order. It either returns a binding holding all of them or throws an exception naming the first
 * view it could not find. The root itself is exposed through getRoot.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garteno.heartrate.R;

public final class FragmentMeasureBinding {
    public final TextView bpmResult;

    public final TextView bpmUnit;

    public final CardView circleVideo;

    public final CardView circleVideoCover;

    public final VideoView dummyVideo;

    public final View graphView;

    public final ConstraintLayout graphViewContainer;

    public final ImageView heartImv;

    public final TextView lastResult;

    public final ProgressBar progressBar;

    /**
     * The layout root, which bind requires to be a RelativeLayout.
     */
    public final RelativeLayout rootView;

    public final TextView topMessage;

    /**
     * Only stores the given views. bind is the path that confirms none of them is null before
     * calling it.
     */
    public FragmentMeasureBinding(RelativeLayout rootView, TextView bpmResult, TextView bpmUnit, CardView circleVideo,
                                   CardView circleVideoCover, VideoView dummyVideo, View graphView, ConstraintLayout graphViewContainer, ImageView heartImv,
                                   TextView lastResult, ProgressBar progressBar, TextView topMessage) {
        this.rootView = rootView;
        this.bpmResult = bpmResult;
        this.bpmUnit = bpmUnit;
        this.circleVideo = circleVideo;
        this.circleVideoCover = circleVideoCover;
        this.dummyVideo = dummyVideo;
        this.graphView = graphView;
        this.graphViewContainer = graphViewContainer;
        this.heartImv = heartImv;
        this.lastResult = lastResult;
        this.progressBar = progressBar;
        this.topMessage = topMessage;
    }

    /**
     * When attachToParent is true, parent must be non-null, since addView is then called on it.
     */
    public static FragmentMeasureBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflates with attachment off even when attaching is requested, so the returned view is
        // always the layout root rather than the parent. A non-null parent still supplies layout
        // parameters for the root.
        View root = inflater.inflate(R.layout.fragment_measure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentMeasureBinding bind(View rootView) {
        // id is updated before every lookup, so when a lookup fails it still holds the ID of the
        // view that was missing.
        int id = R.id.bpm_result_tv;
        // Each lookup searches under rootView. A null result skips all later lookups and falls
        // through to the throw at the end.
        TextView bpmResult = (TextView) ViewBindings.findChildViewById(rootView, R.id.bpm_result_tv);
        if (bpmResult != null) {
            id = R.id.bpm_unit_tv;
            TextView bpmUnit = (TextView) ViewBindings.findChildViewById(rootView, R.id.bpm_unit_tv);
            if (bpmUnit != null) {
                id = R.id.circle_video;
                CardView circleVideo = (CardView) ViewBindings.findChildViewById(rootView, R.id.circle_video);
                if (circleVideo != null) {
                    id = R.id.circle_video_cover;
                    CardView circleVideoCover = (CardView) ViewBindings.findChildViewById(rootView, R.id.circle_video_cover);
                    if (circleVideoCover != null) {
                        id = R.id.dummy_video;
                        VideoView dummyVideo = (VideoView) ViewBindings.findChildViewById(rootView, R.id.dummy_video);
                        if (dummyVideo != null) {
                            id = R.id.graph_view;
                            // graph_view is not cast, so any view type under that ID is accepted.
                            View graphView = ViewBindings.findChildViewById(rootView, R.id.graph_view);
                            if (graphView != null) {
                                id = R.id.graph_view_container;
                                ConstraintLayout graphViewContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.graph_view_container);
                                if (graphViewContainer != null) {
                                    id = R.id.heart_imv;
                                    ImageView heartImv = (ImageView) ViewBindings.findChildViewById(rootView, R.id.heart_imv);
                                    if (heartImv != null) {
                                        id = R.id.last_result_tv;
                                        TextView lastResult = (TextView) ViewBindings.findChildViewById(rootView, R.id.last_result_tv);
                                        if (lastResult != null) {
                                            id = R.id.progressBar;
                                            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progressBar);
                                            if (progressBar != null) {
                                                id = R.id.top_message_tv;
                                                TextView topMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.top_message_tv);
                                                if (topMessage != null) {
                                                    // A root that is not a RelativeLayout makes this
                                                    // cast throw ClassCastException instead of the
                                                    // missing-view exception.
                                                    return new FragmentMeasureBinding((RelativeLayout) rootView,
                                                            bpmResult, bpmUnit, circleVideo, circleVideoCover, dummyVideo,
                                                            graphView, graphViewContainer, heartImv, lastResult, progressBar,
                                                            topMessage);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if bpm_result_tv and bpm_unit_tv are found but circle_video is not, id
        // equals R.id.circle_video, and the message ends with that resource's full name as
        // returned by getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public RelativeLayout getRoot() {
        return rootView;
    }
}
