<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // The import servlet reads the language of its messages from this cookie
    response.addCookie(new jakarta.servlet.http.Cookie("lang", "en"));
%>
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <title>Booking import</title>
    <link rel="stylesheet" href="../bookingimport.css">
</head>
<body>
<h1>Import bookings</h1>
<p>Imports the payments of a Stripe, PayPal, SumUp or Payrexx csv export as journal entries. <a href="../de/bookingimport.jsp">Deutsch</a></p>
<%@ include file="/WEB-INF/bookingimport.jspf" %>
<form action="import" method="post" enctype="multipart/form-data">
    <label>Organisation (name or URL) <input type="text" name="organisationName" value="<%= field(request, "organisationName") %>"></label>
    <label>API key <input type="password" name="organisationKey"></label>
    <label>Revenue account <input type="text" name="revenue" value="<%= field(request, "revenue") %>"></label>
    <label>Expense account (fees) <input type="text" name="expense" value="<%= field(request, "expense") %>"></label>
    <label>Balance account <input type="text" name="balance" value="<%= field(request, "balance") %>"></label>
    <label>Invoice number column (optional) <input type="text" name="invoiceField" value="<%= field(request, "invoiceField") %>"></label>
    <label>Customer number column (optional) <input type="text" name="customerField" value="<%= field(request, "customerField") %>"></label>
    <label>CSV file <input type="file" name="csvFile" accept=".csv"></label>
    <button type="submit">Import</button>
</form>
</body>
</html>
