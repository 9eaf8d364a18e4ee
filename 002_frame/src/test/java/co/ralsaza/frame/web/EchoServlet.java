package co.ralsaza.frame.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands for a project's own servlet: opens a session and answers with the environment that
 * HandlerManager hands to it.
 */
public class EchoServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.getSession(true);
    response.setContentType("text/plain");
    response.getWriter().print(getInitParameter("co.ralsaza.frame.environment"));
  }
}
