package com.garlalix.defaultapp.dto;

import android.text.TextUtils;

import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.ShareHelper;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This dto is used to share the article in any social medium. It will contain
 * the default information that need to be shared for each social medium. In
 * addition to this, it will also take care of appending extra analytics
 * parameters to the default share links based on type of social medium.
 */
public class ShareItem {
	public static final String UTM_MEDIUM = "utm_medium";
	public static final String UTM_SOURCE = "utm_source";

	public String articleId;

	/**
	 * It will contain the default message that need to be shared in any
	 * social medium
	 */
	public String shareMesg = null;
	/**
	 * This will contain the default link that need to be shared in any social
	 * medium.
	 */
	public String shareLink = null;
	/**
	 * default Image that need to be shared on any social medium
	 */
	public String shareImage = null;
	/**
	 * Default subject that need to be appear on social medium where subject is
	 * mandatory.
	 */
	public String shareSubj = null;
	/**
	 * Default desc that need to be shared on any social medium.
	 */
	public String shareDesc = null;
	/**
	 * this will have the v2 target
	 */
	public String target = null;
	/**
	 * It will contain the default message that need to be shared in email
	 */
	public String emShareMesg = null;
	/**
	 * This will contain the link that need to be shared in email. If null,
	 * shareLink is used.
	 */
	public String emShareLink = null;
	/**
	 * default Image that need to be shared on Email
	 */
	public String emShareImage = null;
	/**
	 * Default subject that need to be appear on email
	 */
	public String emShareSubj = null;

	/**
	 * It will contain the twitter message that need to be shared. This will
	 * overwrite the shareMesg.
	 */
	public String twShareMesg = null;
	/**
	 * This will contain the twitter link that need to be shared in any social
	 * medium.
	 */
	public String twShareLink = null;
	/**
	 * Twitter Image that need to be shared on twitter.
	 */
	public String twShareImage = null;
	/**
	 * Subject for twitter.
	 */
	public String twShareSubj = null;

	/**
	 * It will contain the fb message that need to be shared. This will
	 * overwrite the shareMesg in FB.
	 */
	public String fbShareMesg = null;
	/**
	 * This will contain the facebook link that need to be shared. If null,
	 * shareLink is used.
	 */
	public String fbShareLink = null;
	/**
	 * FB Image that need to be shared on FB.
	 */
	public String fbShareImage = null;
	/**
	 * Subject for FB.
	 */
	public String fbShareSubj = null;
	/**
	 * To Enable Pinterest option in share dialog, it will either be true or
	 * false.
	 */
	public String enablePinterest = "false";

	/**
	 * To Enable LinkedIn option in share dialog, it will either be true or
	 * false.
	 */
	public String enableLinkedIn = "false";

	/**
	 * Image url used for pinterest data. If this is null then emShareImage is
	 * used, and if that is null then shareImage is used.
	 */
	public String pinterestShareImage = null;
	
	/**
	 * To enable the share as pdf option in share dialog.
	 */
	public  String enablePdf = "false";
	
	/**
	 * It will contain the print link.
	 */
	public String printLink = "";
	
	/**
	 * This tag is used for disabling share options. By default it contains an
	 * empty string, so no share option is disabled.
	 */
	public String disableShareOptions = "";
	
	/**
	 * This tag is used to get the share options which we want to load by default.
	 */
	public String defaultShareOptions = "";
	
	public String event = null;
	
	// This tag will be used in "emailShareOption to" field.
	public String emToIds = null;
	
	/**
	 * Gets the twitter link where it will return the share link if
	 * twitterShareLink is null then shareLink will be retruned. also it will
	 * append the extra analyticsParameters like utm_source and utm_medium type
	 * of twitter
	 * 
	 * @return
	 */
	public String getTwitterLink() {

		String link = ((twShareLink != null) ? twShareLink : shareLink);
		
		return appendExtraAnalyticsParameters(link, "TW");
	}

	public String getTwitterText(int tweetLimit, String link) {
		String tText = (twShareMesg != null) ? twShareMesg : shareMesg;
		String text;

		if (tText != null && tText.length() > (tweetLimit - 30)
				&& !TextUtils.isEmpty(link)) {
			text = tText.substring(0, tweetLimit - 30) + " ... "
					+ link;
		} else {
			text = tText
					+ System.getProperty("line.separator")
					+ link;
		}
		return text;
	}

	/**
	 * Gets the facebook share link where it will return the share link if
	 * facebookShareLink is null then shareLink will be returned. also it
	 * will append the extra analyticsParameters like utm_source and utm_medium
	 * type of facebook
	 * 
	 * @return
	 */
	public String getFBLink() {

		String link = ((fbShareLink != null) ? fbShareLink : shareLink);

		return appendExtraAnalyticsParameters(link, "FB");
	}

	public String getFBText(String link) {
		return link;
	}

	/**
	 * Get the Email subject if Email subject is null : return the shareSubj
	 * else: emailShareSubj.
	 * 
	 * @return
	 */
	public String getEmailSubject() {
		String emSubject = (emShareSubj != null) ? emShareSubj : shareSubj;
		return emSubject;
	}

	public String getEmailLink() {
		String link = (emShareLink != null) ? emShareLink : shareLink;
		return appendExtraAnalyticsParameters(link, "Email");
	}

	public String getEmailText(String link) {
		String mesg = (emShareMesg != null) ? emShareMesg : shareMesg;
		return mesg + "<br><br>" + link + "<br><br>";
	}

	/**
	 * Gets the text that need to be shared on any other social medium, which
	 * is shareMesg followed by a line separator and the link.
	 * 
	 * @param link
	 *            link of the content.
	 * @return text need to be shared.
	 */
	public String getOtherShareText(String link) {
		String text = shareMesg + System.getProperty("line.separator") + link;
		return text;
	}

	/**
	 * Default Image that need to be shared on any social medium. default
	 * precedence in descending order pinterestShareImage,
	 * emailShareImage, shareImage.
	 * 
	 * @return default image.
	 */
	public String getPinterestData() {
		return (pinterestShareImage != null) ? pinterestShareImage
				: (emShareImage != null) ? emShareImage : shareImage;
	}

	public String getTwitterImage() {
		return (twShareImage != null) ? twShareImage : shareImage;
	}

	public String getFBImage() {
		return (fbShareImage != null) ? fbShareImage : shareImage;
	}

	public String getEmailImage() {
		return (emShareImage != null) ? emShareImage : shareImage;
	}

	/**
	 * Gets the Share Message that need to be shared
	 * 
	 * @return message.
	 */
	public String getShareMessage() {
		String shareMsg = (shareDesc != null) ? shareDesc : shareMesg;
		return shareMsg;
	}

	public String getGooglePlusLink() {
		String link = (emShareLink != null) ? emShareLink : shareLink;
		return this.appendExtraAnalyticsParameters(link, "Google+");
	}

	public String getGooglePlusText(String link) {
		return link;
	}

	public String appendExtraAnalyticsParameters(String link,
			String socialMedium) {
		StringBuilder extraAnslyticsParameters = new StringBuilder(link);
		URL url;
		try {
			url = new URL(link);
			if (url.getQuery() != null) {
				extraAnslyticsParameters.append("&");
			} else {
				extraAnslyticsParameters.append("?");
			}

			extraAnslyticsParameters.append(getMedium(socialMedium)).append("&")
					.append(getSource()).append("&").append(getUniqueId());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return extraAnslyticsParameters.toString();

	}

	public String getMedium(String socialMedium) {
		return UTM_MEDIUM + "=" + socialMedium;
	}

	public String getSource() {
		String device = BaseActivity.IS_TABLET ? "tablet" : "smartphone";
		return UTM_SOURCE + "=" + device;
	}

	public String getUniqueId() {
		return "GarlalixShareGUID" + "=" + ShareHelper.mShareUniqueId;
	}
	
	public  String getEmailToIds() {
		return emToIds;
	}
}
