/*
 * Checks each request's HTTP Basic credentials with UserFactory.getFactory().authenticate. On
 * success it passes on a wrapped request whose remote user and principal name are the signed-in
 * name. A missing, malformed or wrong header ends the request with 401 and a Basic challenge, so
 * the browser asks again. The filter keeps no state of its own, and the factory is fetched for
 * every request.
 */
package ch.dunes.vso.configuration.web.commons.login;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * HTTP BASIC sign-in against {@link UserFactory}: a signed-in request goes on with its user as remote user and
 * principal, any other gets 401.
 */
public class LoginFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		// null stands alike for no header, another scheme, no colon and a wrong password.
		final String user = signIn(request.getHeader("Authorization"));
		if (user == null) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.setHeader("WWW-Authenticate", "Basic realm=\"Orchestrator Configuration\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// The anonymous wrapper captures the final user, so later getRemoteUser and
		// getUserPrincipal calls report it whatever the container had.
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return user;
			}

			@Override
			public Principal getUserPrincipal() {
				return () -> user;
			}
		}, res);
	}

	private static String signIn(String authorization) throws IOException {
		// The six characters "Basic " are matched without regard to case, space included, so
		// "basic dXNlcjpwdw==" passes.
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String credentials = new String(Base64.decodeBase64(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		// Only the first colon splits, so a password may hold colons: "u:a:b" gives user "u" and
		// password "a:b".
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return UserFactory.getFactory().authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
	}

	@Override
	public void destroy() {
	}
}
