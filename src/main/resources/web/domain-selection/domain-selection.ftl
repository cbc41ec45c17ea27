<#ftl output_format="HTML">
<#-- Domain choice. Data: uiDomainSelectionFormData (DomainSelectionData: domain name -> display name). Posts
     contextId, selectedDomain and remember to submitUrl, as DomainSelectionRenderer.parse and DomainSelectionResource
     read them. -->
<#assign d = context.get("uiDomainSelectionFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.login.domain.title", loc)}</h1>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <p><label for="selectedDomain">${m.getMessage("ui.login.domain.label", loc)}</label><br>
  <select id="selectedDomain" name="selectedDomain" required>
  <#list (d.domainDisplayNames)!{} as domain, displayName>
    <option value="${domain}">${displayName!domain}</option>
  </#list>
  </select></p>
  <p><label><input type="checkbox" name="remember" value="true"> ${m.getMessage("ui.login.domain.remember", loc)}</label></p>
  <p><button type="submit">${m.getMessage("ui.login.next", loc)}</button></p>
</form>
</body>
</html>
