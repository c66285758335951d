/*
 * Declares a Retrofit interface for user sign-in, sign-up, password reset and profile update,
 * together with the request bodies it sends and the response shapes it reads back. The request
 * classes are plain holders of final fields, sent as the JSON body. SignUpRequest builds on the
 * sign-in credentials and adds the profile details. Every response extends Result, which carries a
 * success flag and a message. UserResponse adds the user and the access token that a sign-in
 * yields, and that token later goes into the Authorization header of updateUser.
 */
package com.quavaren.registration;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;

/**
 * Aptivada user API (JSON). Every call carries the app's API key; a signed-in user's calls also
 * carry the access token.
 */
public interface AptivadaService {

	@POST("users/login")
	Call<UserResponse> signIn(@Header("X-Api-Key") String apiKey, @Body SignInRequest request);

	@POST("users")
	Call<UserResponse> signUp(@Header("X-Api-Key") String apiKey, @Body SignUpRequest request);

	@POST("users/password-reset")
	Call<ResetPasswordResponse> resetPassword(@Header("X-Api-Key") String apiKey, @Body ResetPasswordRequest request);

	/**
	 * The authorization argument is the whole header value; UpdateUserRequest.authorizationHeader
	 * builds it from an access token.
	 */
	@PATCH("users/me")
	Call<UpdateUserResponse> updateUser(@Header("X-Api-Key") String apiKey, @Header("Authorization") String authorization, @Body UpdateUserRequest request);

	class SignInRequest {
		final String accountId;
		final String email;
		final String password;

		SignInRequest(String accountId, String email, String password) {
			this.accountId = accountId;
			this.email = email;
			this.password = password;
		}
	}

	/**
	 * Inherits accountId, email and password, so a sign-up body carries the sign-in fields plus
	 * the profile.
	 */
	class SignUpRequest extends SignInRequest {
		final String firstName;
		final String lastName;
		final String zip;
		final String dob;
		final String gender;

		SignUpRequest(String accountId, String email, String password, String firstName, String lastName, String zip, String dob, boolean female) {
			super(accountId, email, password);
			this.firstName = firstName;
			this.lastName = lastName;
			this.zip = zip;
			this.dob = dob;
			// The boolean becomes text: true gives "female" and false gives "male"; no other value
			// can be sent.
			this.gender = female ? "female" : "male";
		}
	}

	class ResetPasswordRequest {
		final String email;
		final String accountId;

		ResetPasswordRequest(String email, String accountId) {
			this.email = email;
			this.accountId = accountId;
		}
	}

	class UpdateUserRequest {
		final String accountId;
		final Map<String, String> attributes;

		UpdateUserRequest(String accountId, Map<String, String> attributes) {
			this.accountId = accountId;
			this.attributes = attributes;
		}

		/**
		 * Prefixes the token with the Bearer scheme, so the token "abc" gives "Bearer abc".
		 */
		static String authorizationHeader(String accessToken) {
			return "Bearer " + accessToken;
		}
	}

	class User {
		String id;
		String email;

		public String getId() {
			return id;
		}

		public String getEmail() {
			return email;
		}
	}

	/** The access token's payload. */
	class JwtPayload {
		User user;

		public User getUser() {
			return user;
		}
	}

	/**
	 * No constructor sets these fields; they are filled from the answer, so a field the answer
	 * leaves out keeps its Java default of false or null.
	 */
	class Result {
		boolean success;
		String message;

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}
	}

	class ResetPasswordResponse extends Result {
	}

	class UpdateUserResponse extends Result {
	}

	class UserResponse extends Result {
		User user;
		String accessToken;

		public User getUser() {
			return user;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}
}
