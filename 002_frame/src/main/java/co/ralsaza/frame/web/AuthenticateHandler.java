/*
 * Jetty handler that enforces HTTP Basic authentication against user entries in the configuration.
 * When the Authorization header checks out, handle() leaves the request to later handlers;
 * otherwise it marks the request handled and answers 401 with a challenge. configure() must run
 * before handling, because authenticate() reads config.
 */
package co.ralsaza.frame.web;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.B64Code;

public class AuthenticateHandler
    extends AbstractHandler
    implements ConfigurableHandler
{
    static private final Pattern PATTERN_AUTHORIZATION_VALUE = Pattern.compile("^Basic\\s+(\\S+)$", Pattern.CASE_INSENSITIVE);
    static private final Pattern PATTERN_USER_PASSWORD_PAIR = Pattern.compile("^(.*?):(.*)$");
    
    private Configuration config;
    
    public void configure(File base, Configuration config, String architecture, String environment) {
        this.config = config;
    }
    
    protected boolean authenticate(String header) {
        if (header == null) return false;
        Matcher matcher = PATTERN_AUTHORIZATION_VALUE.matcher(header.trim());
        if (!matcher.find()) return false;
        
        // The reluctant group splits at the first colon, so a decoded pair u:p:q gives user u and
        // password p:q, compared against config key user.u.
        String pair = new String(B64Code.decode(matcher.group(1)));
        matcher = PATTERN_USER_PASSWORD_PAIR.matcher(pair);
        if (!matcher.find()) return false;
        
        // A missing user key yields null, so equals fails and the request is refused.
        return matcher.group(2).equals(config.getString("user." + matcher.group(1)));
    }
    
    public void handle(String target, Request baseRequest,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Success returns without marking the request handled, so later handlers serve it.
        if (authenticate(request.getHeader("Authorization"))) return;
        
        baseRequest.setHandled(true);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("text/html");
        // The realm is the host name the client addressed.
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + request.getServerName() + "\"");
        response.getWriter().write("<html><body><h1>authentication required</h1></body></html>");
    }
}
