<% response.sendRedirect("miscellaneous!input.action"); %>
