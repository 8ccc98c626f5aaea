package com.dorsadex.util.jwt;

/**
 * Issues the JSON web tokens that the platform's services accept as bearer tokens; the host hands
 * one in as the context variable "jwtService".
 */
public interface JwtService {

	/**
	 * Gives a token for the given subject.
	 */
	String generateToken(String subject);
}
