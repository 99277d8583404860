package com.bririlin.appstudio.util.issues;

import android.text.TextUtils;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;

/**
 * Picks an issue's image for the orientation of the screen.
 */
public class IssueImageHelper {

    public static String getCurrentReadingImageUrl(Issue issue, PageOrientation orientation) {
        return getImageUrl(issue.getCoverUrl(), issue.getLandscapeCoverUrl(), orientation);
    }

    /**
     * @return the landscape URL in landscape where there is one, else the portrait URL; null where
     *         that is empty
     */
    public static String getImageUrl(String portraitUrl, String landscapeUrl, PageOrientation orientation) {
        String url = orientation == PageOrientation.LANDSCAPE && !TextUtils.isEmpty(landscapeUrl) ? landscapeUrl
                : portraitUrl;
        return TextUtils.isEmpty(url) ? null : url;
    }
}
