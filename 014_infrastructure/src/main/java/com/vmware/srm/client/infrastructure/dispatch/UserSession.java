package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.srm.client.topology.client.Topology;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The topology of the logged-in user, kept as an attribute of the HTTP session. Whoever logs the
 * user in sets it. A host serving a single user may set it once on the servlet context instead.
 */
public final class UserSession {

   public static final String ATTRIBUTE = UserSession.class.getName() + ".topology";

   private UserSession() {
   }

   public static void setTopology(HttpSession session, Topology topology) {
      session.setAttribute(ATTRIBUTE, topology);
   }

   public static void setTopology(ServletContext context, Topology topology) {
      context.setAttribute(ATTRIBUTE, topology);
   }

   /** The topology of the request's session, else of the servlet context; null if none. */
   public static Topology getTopology(HttpServletRequest request) {
      return getTopology(request.getSession(false), request.getServletContext());
   }

   static Topology getTopology(HttpSession session, ServletContext context) {
      Object topology = session == null ? null : session.getAttribute(ATTRIBUTE);
      return (Topology) (topology != null ? topology : context.getAttribute(ATTRIBUTE));
   }
}
