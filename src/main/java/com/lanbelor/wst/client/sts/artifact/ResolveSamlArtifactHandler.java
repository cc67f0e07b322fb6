/*
 * Answers a SAML ArtifactResolve SOAP request by looking up the artifact's stored assertion in
 * ArtifactAssertionCache and returning it inside a Response wrapped in an ArtifactResponse.
 * classLoaded fills the two issuer fields from handler attributes, and execute reads them for
 * every request. When no assertion is found, the ArtifactResponse still carries a success status
 * but no inner Response. Every failure leaves execute as an SException, with request parse errors
 * coded separately from all others.
 */
package com.lanbelor.wst.client.sts.artifact;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.ArtifactResponseBuilder;
import com.lanbelor.saml.assertion.builders.ResponseBuilder;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;

import org.opensaml.saml.saml2.core.ArtifactResolve;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;

public class ResolveSamlArtifactHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance>
{
	
	/**
	 * Issuer for the outer ArtifactResponse; after classLoaded it falls back to responseIssuer
	 * when unset.
	 */
	private String artifactResponseIssuer = null;
	private String responseIssuer = null;
	
	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		this.artifactResponseIssuer = this.handler().getAttrVal("artifactResponseIssuer");
		this.responseIssuer = this.handler().getAttrVal("responseIssuer");
		
		// At least one issuer attribute must be configured; a missing one copies the other, so
		// with only responseIssuer set to "X" both fields become "X".
		if(this.artifactResponseIssuer == null && this.responseIssuer == null)
		{
			throw new CodeSystemException("artifactResponseIssuer and responseIssuer can not both Null! ");
		}
		
		if(this.artifactResponseIssuer == null)
		{
			this.artifactResponseIssuer = this.responseIssuer;			
		}
		
		if(this.responseIssuer == null)
		{
			this.responseIssuer = this.artifactResponseIssuer;			
		}
		
	}
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
	{
		ArtifactAssertionItem item = null;
		
		try
		{
			trans.stl().info("Resolving the artifact");
			
			trans.stl().info("Parsing the received request");
			ArtifactResolve rq = null;
			try
			{
				// A root element that is not an ArtifactResolve fails the cast and is reported as
				// RQ-PARSE.
				rq = (ArtifactResolve) SAML2Utilities.fromElement(trans.data().soapRqBodyRootElem());
			}
			catch (Exception e)
			{
				throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to parse the Request.", "RQ-PARSE"), this.handler().buildCfgHierarchyInfo(), e);
			}
			trans.stl().info("Request parsed");
			
			trans.stl().info("Extract the artifact");
			
			String artifact = null; 
			
			if(rq.getArtifact() != null)
			{	
				artifact = rq.getArtifact().getArtifact();
			}
			
			// A request without an Artifact element or value throws here, and the outer catch
			// rewraps it as ART-RESOLVE-FAILED.
			if(artifact == null)
				throw new NullPointerException("The provided artifact should not be NULL!");
			
			trans.stl().info("Artifact extract: " + artifact);
			
			trans.stl().info("Querying the Databank for Assertions with artifact: " + artifact);
			
			// A null item means nothing is stored for this artifact, so no inner Response is
			// built.
			item = ArtifactAssertionCache.getInstance().getArtifact(artifact);
			
			trans.stl().info((item != null ? "ONE" : "NO") + " Assertion was found for the provided Artifact");
		
			Response rsp = null;
			if (item != null)
			{
				trans.stl().info("Adding the Assertion to the response");
				StatusCode statusCode = new StatusCodeBuilder().buildObject();
				statusCode.setValue(StatusCode.SUCCESS);
				ResponseBuilder responsebuilder = new ResponseBuilder();
				// The inner Response is issued by responseIssuer with a success status, and the
				// cached assertion is then attached to it.
				rsp = responsebuilder.createResponse(this.responseIssuer, null, null, null,
						null, NameIDType.ENTITY, null, null, null, statusCode,
					    null, null,false, false, false, null, null);
				rsp.getAssertions().add(item.getAssertion());
			}
			
			trans.stl().info("Creating Response");
			
			StatusCode statusCode = new StatusCodeBuilder().buildObject();
			statusCode.setValue(StatusCode.SUCCESS);
			
			ArtifactResponseBuilder builder = new ArtifactResponseBuilder();	
			// rsp is still null when no assertion was found, so the ArtifactResponse is sent with
			// success but no content.
			ArtifactResponse response = builder.createArtifactResponse(rsp, 
																				null, 
																				null, 
																				null, 
																				rq.getID(), 
																				this.artifactResponseIssuer, 
																				NameIDType.ENTITY, 
																				null, 
																				null, 
																				null, 
																				statusCode, 
																				null, 
																				null, 
																				false, 
																				false, 
																				false, 
																				null, 
																				null);
			
			trans.stl().info("Response Created");
			
			// The built ArtifactResponse is converted to a DOM element and set as the SOAP
			// response body.
			trans.data().createSetSoapRsp(SAML2Utilities.toElement(response), trans.stl());			
			
		}
		catch(Exception e)
		{
			// An SException is rethrown unchanged, so an RQ-PARSE error keeps its code instead of
			// becoming ART-RESOLVE-FAILED.
			if(e instanceof SException)
			{
				throw (SException) e;
			}
			throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to resolve the artifact.", "ART-RESOLVE-FAILED"), this.handler().buildCfgHierarchyInfo(), e);
		}		
		
		// Reached only when the response body was set without error.
		return HandlerTerminationCondition.CONTINUE;
	}

}
