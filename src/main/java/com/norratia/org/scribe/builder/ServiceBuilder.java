/*
 * Wraps scribe's ServiceBuilder and passes each setting on to it. It also keeps the provider
 * class, so build() can give OAuthService both the built scribe service and that class, which it
 * uses to pick the network name.
 */
package com.norratia.org.scribe.builder;

import org.scribe.builder.api.Api;

import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Scribe's ServiceBuilder, building the network's OAuthService.
 */
public class ServiceBuilder {
	private final org.scribe.builder.ServiceBuilder builder = new org.scribe.builder.ServiceBuilder();
	/**
	 * Kept beside the forwarded copy for OAuthService; it stays null if provider() was never
	 * called.
	 */
	private Class<? extends Api> provider;

	public ServiceBuilder provider(Class<? extends Api> apiClass) {
		provider = apiClass;
		builder.provider(apiClass);
		return this;
	}

	public ServiceBuilder apiKey(String apiKey) {
		builder.apiKey(apiKey);
		return this;
	}

	public ServiceBuilder apiSecret(String apiSecret) {
		builder.apiSecret(apiSecret);
		return this;
	}

	public ServiceBuilder scope(String scope) {
		builder.scope(scope);
		return this;
	}

	public ServiceBuilder callback(String callback) {
		builder.callback(callback);
		return this;
	}

	public OAuthService build() {
		return new OAuthService(builder.build(), provider);
	}
}
