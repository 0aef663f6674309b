package com.braterio.logfaces.server.remoting;

import com.caucho.hessian.server.HessianSkeleton;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves {@link LfsService} to remote clients over Hessian. Each POST carries one Hessian call,
 * which the skeleton reads from the request, invokes on the service and answers in the response.
 */
public class RemotingServlet extends HttpServlet {

    private LfsService service;
    private HessianSkeleton skeleton;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        service = new LfsService();
        service.init(config);
        skeleton = new HessianSkeleton(service, LfsRemote.class);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("x-application/hessian");
        try {
            skeleton.invoke(request.getInputStream(), response.getOutputStream());
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    public void destroy() {
        service.destroy();
        super.destroy();
    }
}
