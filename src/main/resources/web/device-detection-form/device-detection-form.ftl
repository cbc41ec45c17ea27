<#ftl output_format="HTML">
<#-- Device detection. Data: uiDeviceDetectionFormData (FormSubmitData). The script sets deviceType to IOS, IPAD or
     UNKNOWN (DeviceDetectionFormSubmitData.DetectedDeviceType) and submits contextId and deviceType to submitUrl, as
     DeviceDetectionFormRenderer.parse reads them. Without script the user submits with UNKNOWN. -->
<#assign d = context.get("uiDeviceDetectionFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<form id="deviceDetectionForm" method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <input type="hidden" id="deviceType" name="deviceType" value="UNKNOWN">
  <p>${m.getMessage("ui.device.message", loc)}</p>
  <noscript><p><button type="submit">${m.getMessage("ui.login.continue", loc)}</button></p></noscript>
</form>
<script nonce="${context.get("uiNonce")!}">
(function () {
  var ua = navigator.userAgent || "";
  var type = "UNKNOWN";
  if (/iPad/.test(ua) || (navigator.platform === "MacIntel" && navigator.maxTouchPoints > 1)) {
    type = "IPAD";
  } else if (/iPhone|iPod/.test(ua)) {
    type = "IOS";
  }
  document.getElementById("deviceType").value = type;
  document.getElementById("deviceDetectionForm").submit();
})();
</script>
</body>
</html>
