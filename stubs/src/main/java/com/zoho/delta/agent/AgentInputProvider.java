// Stand-in for the patch agent's input provider: the product's answers to the agent's consent and
// scheduling questions.
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider
{
	boolean getConsentForImportCertificate(X509Certificate certificate);

	LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat);

	boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

	boolean getHotswapConsent(List<PatchInfo> patches);

	boolean haltAgent();

	boolean getEULAConsentForPatch(PatchInfo patchInfo);
}
