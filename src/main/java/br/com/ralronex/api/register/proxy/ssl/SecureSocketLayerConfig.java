/*
 * Declares a configuration class that registers no beans or settings.
 */
package br.com.ralronex.api.register.proxy.ssl;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SecureSocketLayerConfig {
}
