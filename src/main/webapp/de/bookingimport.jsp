<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // The import servlet reads the language of its messages from this cookie
    response.addCookie(new jakarta.servlet.http.Cookie("lang", "de"));
%>
<!DOCTYPE html>
<html lang="de">
<head>
    <meta charset="UTF-8">
    <title>Buchungsimport</title>
    <link rel="stylesheet" href="../bookingimport.css">
</head>
<body>
<h1>Buchungen importieren</h1>
<p>Importiert die Zahlungen eines Stripe-, PayPal-, SumUp- oder Payrexx-csv-Exports als Journalbuchungen. <a href="../en/bookingimport.jsp">English</a></p>
<%@ include file="/WEB-INF/bookingimport.jspf" %>
<form action="import" method="post" enctype="multipart/form-data">
    <label>Organisation (Name oder URL) <input type="text" name="organisationName" value="<%= field(request, "organisationName") %>"></label>
    <label>API-Schlüssel <input type="password" name="organisationKey"></label>
    <label>Ertragskonto <input type="text" name="revenue" value="<%= field(request, "revenue") %>"></label>
    <label>Aufwandskonto (Gebühren) <input type="text" name="expense" value="<%= field(request, "expense") %>"></label>
    <label>Bilanzkonto <input type="text" name="balance" value="<%= field(request, "balance") %>"></label>
    <label>Spalte der Rechnungsnummer (optional) <input type="text" name="invoiceField" value="<%= field(request, "invoiceField") %>"></label>
    <label>Spalte der Kundennummer (optional) <input type="text" name="customerField" value="<%= field(request, "customerField") %>"></label>
    <label>CSV-Datei <input type="file" name="csvFile" accept=".csv"></label>
    <button type="submit">Importieren</button>
</form>
</body>
</html>
