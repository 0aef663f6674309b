/*
 * Handles GET on /admin and /home by building a params map that holds only a menu built for no
 * particular page, and renders the view named by successView. The controller is session-scoped, so
 * each session gets its own instance.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class HomeController {

	/**
	 * The view name is "home" unless something changes this field.
	 */
	private String successView = "home";

	@RequestMapping(value = {"/admin", "/home"}, method = RequestMethod.GET)
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("menu", MenuModel.build(PageType.none));


		return new ModelAndView(successView, "params", params);
	}
}
