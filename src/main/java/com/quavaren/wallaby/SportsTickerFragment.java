/*
 * Shows a ticker that cycles through sports scores fetched over the network, one per scroll.
 * onAttach reads the feature and cached strings, and onCreateView binds and colors the views.
 * onResume queues a feed request while no items are loaded. onResponse stores the list, registers
 * for scroll callbacks and shows the first item. Each finished scroll calls showNextItem, which
 * queues a refresh after the last item and wraps to the start. onPause cancels any pending
 * request, and onErrorResponse blanks the ticker only when nothing has loaded yet.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ScrollingTextView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;

import java.util.List;
import java.util.Locale;

public class SportsTickerFragment extends Fragment implements Response.Listener<List<SportsScore>>, Response.ErrorListener, ScrollingTextView.ScrollingTextViewListener {

    public SportsTicker _feature;
    public String _pregameFormat;
    public String _finalString;
    public TextView _title;
    public ScrollingTextView _text;
    public int _winnerColor;

    /**
     * Index of the next item to show, not the one on screen; showNextItem post-increments it.
     */
    public int _currentIndex;
    public List<SportsScore> _items;
    public VolleyProvider _volleyProvider;
    /**
     * In-flight feed request, or null when none; checked so a second request is not queued while
     * one is pending.
     */
    public Request<?> _feedRequest;

    public static SportsTickerFragment newInstance(SportsTicker feature) {
        SportsTickerFragment f = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        f.setArguments(args);
        return f;
    }

    /**
     * The span covers the whole string, so every character gets the winner color.
     */
    public final SpannableString makeWinnerColor(String string) {
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new ForegroundColorSpan(_winnerColor), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement VolleyProvider.
        _volleyProvider = (VolleyProvider) context;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        // Fails at attach time rather than with a NullPointerException in onCreateView.
        if (_feature == null) throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        _pregameFormat = getString(R.string.sports_pregame_format);
        _finalString = getString(R.string.sports_final);
        _winnerColor = _feature.getWinnerColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sports_ticker, container, false);
        _title = view.findViewById(R.id.title);
        _text = view.findViewById(R.id.text);

        FeatureColors featureColors = _feature.getColors();
        view.setBackgroundColor(featureColors.getBackground());

        _title.setTextColor(_feature.getSportColor());

        _text.setTextColor(featureColors.getForeground());

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The text view is at least as wide as the display in pixels.
        _text.setMinimumWidth(metrics.widthPixels);

        return view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        // The wrapper's cause holds the underlying failure, and that is what gets logged.
        if (error instanceof VolleyErrorWithCachedResponse) {
            error = (VolleyError) error.getCause();
        }
        Log.e("SportsTickerFragment", "Error loading feed: " + error.getMessage(), error);
        // With items already loaded, the ticker keeps cycling them and requests again at the end.
        if (_items != null && _items.size() > 0) {
            return;
        }

        // With nothing loaded, continuous scrolling and the listener are turned off, so no further
        // onScrollFinished calls arrive.
        _title.setText("");
        _text.setListener(null);
        _text.setContinuousScrolling(false);
        _text.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley does not deliver a response for a cancelled request. Clearing the field lets
        // onResume queue a new request.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_items == null || _items.size() == 0) {
            // A delivered request is finished, so a new one is needed; an undelivered one is still
            // pending and is reused.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        }
    }

    @Override
    public void onScrollFinished(ScrollingTextView scrollingTextView) {
        showNextItem();
    }

    @SuppressLint("SetTextI18n")
    public final void showNextItem() {
        if (_items == null || _items.size() <= 0) {
            return;
        }

        // Example with 3 items: after item 2 is shown the index is 3, so this call queues a
        // refresh and shows item 0 of the old list; onResponse later swaps in the new list.
        if (_currentIndex >= _items.size()) {
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
            _currentIndex = 0;
        }

        SportsScore sportsScore = _items.get(_currentIndex++);

        _title.setText(sportsScore.getSportName());
        if (sportsScore.isPregame()) {
            _text.setText(String.format(Locale.US, _pregameFormat, sportsScore.getAwayTeamName(), sportsScore.getHomeTeamName(), sportsScore.getGameTime(), sportsScore.getGameDate()));
        } else if (sportsScore.isFinal()) {
            // Defaults to home. Home 21, away 14 gives true; a 3–3 tie gives false, so away is
            // colored; an unparseable score keeps true.
            boolean homeWinner = true;
            try {
                int homeScore = Integer.parseInt(sportsScore.getHomeTeamScore());
                int awayScore = Integer.parseInt(sportsScore.getAwayTeamScore());
                homeWinner = homeScore > awayScore;
            } catch(NumberFormatException nfe) {
                Log.w("SportsTickerFragment", "NumberFormatException comparing team scores: " + nfe.getMessage(), nfe);
            }

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // When home wins, its name, score and the final label share one colored span. When
            // away wins, its name and score are colored and the final label gets a separate span.
            if (homeWinner) {
                spannableStringBuilder.append(sportsScore.getAwayTeamName()).append(" ").append(sportsScore.getAwayTeamScore()).append(" ")
                        .append(makeWinnerColor(sportsScore.getHomeTeamName() + " " + sportsScore.getHomeTeamScore() + " " + _finalString));
            } else {
                spannableStringBuilder.append(makeWinnerColor(sportsScore.getAwayTeamName() + " " + sportsScore.getAwayTeamScore()))
                        .append(" ").append(sportsScore.getHomeTeamName()).append(" ").append(sportsScore.getHomeTeamScore()).append(" ").append(makeWinnerColor(_finalString));
            }
            _text.setText(spannableStringBuilder);
        } else {
            // Neither pregame nor final: both scores plus the game time, uncolored.
            _text.setText(sportsScore.getAwayTeamName() + " " + sportsScore.getAwayTeamScore() + " " + sportsScore.getHomeTeamName() + " "+ sportsScore.getHomeTeamScore()
                + " " + sportsScore.getGameTime());
        }
    }

    @Override
    public void onResponse(List<SportsScore> response) {
        // Replaces any earlier list and restarts at the first item.
        _items = response;
        _currentIndex = 0;
        _text.setListener(this);
        _text.setContinuousScrolling(true);
        showNextItem();
    }
}
