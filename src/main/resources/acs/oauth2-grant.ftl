<#ftl output_format="HTML">
<#-- OAuth2 consent page. AuthorizeResourceExceptionHandler puts "scopes" (the requested scope names) and
     "authorizeRequestStr" (the Base64 JSON of the authorize request) in the routing context. The form posts
     isGranted and authorizeRequestStr to GrantResource (POST /acs/grant): the relative action "grant" keeps a
     tenant-in-path prefix (/acs/t/{tenant}/authorize -> /acs/t/{tenant}/grant). -->
<#assign r = context.get("resource")>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${r.getMessage("acs.page.grant.title", "")}</title>
</head>
<body>
<h1>${r.getMessage("acs.page.grant.title", "")}</h1>
<p>${r.getMessage("acs.page.grant.message", "")}</p>
<ul>
<#list (context.get("scopes"))![] as scope>
  <li>${scope}</li>
</#list>
</ul>
<form method="post" action="grant">
  <input type="hidden" name="authorizeRequestStr" value="${context.get("authorizeRequestStr")!}">
  <p><button type="submit" name="isGranted" value="true">${r.getMessage("acs.page.grant.allow", "")}</button>
  <button type="submit" name="isGranted" value="false">${r.getMessage("acs.page.grant.deny", "")}</button></p>
</form>
</body>
</html>
