/*
 * Holds one game's result as immutable strings and flags supplied by the caller, with no parsing
 * or validation. The two team-name getters prefer the short alias and fall back to the full name,
 * while every other getter returns its field unchanged.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

public class SportsScore {

    public final String _awayTeamAlias;
    public final String _awayTeamName;
    public final String _awayTeamScore;
    public final boolean _isFinal;
    public final boolean _isPregame;
    public final String _homeTeamAlias;
    public final String _homeTeamName;
    public final String _homeTeamScore;
    public final String _sportName;
    public final String _gameTime;
    public final String _gameDate;

    /**
     * Arguments are stored as given, so scores stay text and any of them may be null; the home
     * team's arguments come before the away team's.
     */
    public SportsScore(String sportName, String homeTeamName, String homeTeamAlias, String homeScore,
                       String awayTeamName, String awayTeamAlias, String awayScore,
                       boolean isFinal, boolean isPregame, String gameTime, String gameDate) {
        _sportName = sportName;
        _homeTeamName = homeTeamName;
        _homeTeamAlias = homeTeamAlias;
        _homeTeamScore = homeScore;
        _awayTeamName = awayTeamName;
        _awayTeamAlias = awayTeamAlias;
        _awayTeamScore = awayScore;
        _isFinal = isFinal;
        _isPregame = isPregame;
        _gameTime = gameTime;
        _gameDate = gameDate;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an alias of "" falls back to the full name,
     * which may itself be null.
     */
    public String getAwayTeamName() {
        return TextUtils.isEmpty(_awayTeamAlias) ? _awayTeamName : _awayTeamAlias;
    }

    public String getAwayTeamScore() {
        return _awayTeamScore;
    }

    public String getGameDate() {
        return _gameDate;
    }

    public String getGameTime() {
        return _gameTime;
    }

    public String getHomeTeamName() {
        return TextUtils.isEmpty(_homeTeamAlias) ? _homeTeamName : _homeTeamAlias;
    }

    public String getHomeTeamScore() {
        return _homeTeamScore;
    }

    public String getSportName() {
        return _sportName;
    }

    public boolean isFinal() {
        return _isFinal;
    }

    public boolean isPregame() {
        return _isPregame;
    }
}
