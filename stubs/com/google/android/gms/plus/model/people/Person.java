/*
 * Stand-in for Google+'s Person (com.google.android.gms.plus.model.people): the profile data of a signed-in user;
 * LOCAL_TEST_USER is the one the GoogleApiClient stand-in signs in.
 */
package com.google.android.gms.plus.model.people;

/**
 * Play Services declares Person, Image and Name as interfaces whose instances come from the API;
 * here they are plain classes built by public constructors.
 */
public class Person {

	public interface Gender {
		int MALE = 0;
		int FEMALE = 1;
		int OTHER = 2;
	}

	public static class Image {
		private final String url;

		public Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	public static class Name {
		private final String givenName;
		private final String familyName;

		public Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	public static final Person LOCAL_TEST_USER = new Person("100000000000000000001", "https://plus.example/+LocalTester",
			Gender.MALE, new Image("https://plus.example/LocalTester.png"), new Name("Local", "Tester"), null, "1990-01-01");

	private final String id;
	private final String url;
	private final int gender;
	private final Image image;
	private final Name name;
	private final String tagline;
	private final String birthday;

	public Person(String id, String url, int gender, Image image, Name name, String tagline, String birthday) {
		this.id = id;
		this.url = url;
		this.gender = gender;
		this.image = image;
		this.name = name;
		this.tagline = tagline;
		this.birthday = birthday;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public int getGender() {
		return gender;
	}

	public Image getImage() {
		return image;
	}

	public Name getName() {
		return name;
	}

	public String getTagline() {
		return tagline;
	}

	public String getBirthday() {
		return birthday;
	}
}
