package com.dramenia;

/** What the feedback screen sends: who sends it, the message and the app it is about. */
public class FeedbackData {
	/**
	 * Fields start null, and setters keep whatever they are given, empty or null, without any
	 * check.
	 */
	private String name, email, feedback, appName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
