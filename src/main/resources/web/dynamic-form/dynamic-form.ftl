<#ftl output_format="HTML">
<#-- Form built from field descriptions. Data: uiDynamicForm (DynamicFormData). Each FormMetaData gives one field,
     posted under its attributeName to submitUrl. A field of type "error" is a message (its value is sanitized HTML,
     see FormMetaData); type "hidden" is a hidden field; elementType "textarea" gives a text area;
     anything else is an input of the given type. -->
<#assign d = context.get("uiDynamicForm")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.login.title", loc)}</h1>
<form method="post" action="${d.submitUrl}">
<#list (d.formMetaData)![] as field>
  <#assign type = field.type!"text">
  <#assign element = field.elementType!"input">
  <#if type == "error">
  <p role="alert">${(field.value!"")?no_esc}</p>
  <#elseif type == "hidden">
  <input type="hidden" name="${field.attributeName!}" value="${field.value!}">
  <#else>
  <p><label for="field${field?index}">${field.label!field.attributeName!}</label><br>
  <#if element == "textarea">
  <textarea id="field${field?index}" name="${field.attributeName!}"<#if field.required!false> required</#if><#if field.readonly!false> readonly</#if>>${field.value!}</textarea>
  <#else>
  <input type="${type}" id="field${field?index}" name="${field.attributeName!}" value="${field.value!}"<#if field.required!false> required</#if><#if field.readonly!false> readonly</#if>>
  </#if></p>
  </#if>
</#list>
  <p><button type="submit">${m.getMessage("ui.login.continue", loc)}</button></p>
</form>
</body>
</html>
