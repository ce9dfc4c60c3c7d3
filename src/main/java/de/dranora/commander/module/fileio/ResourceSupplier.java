/*
 * Supplies a classpath resource as an InputStream for openhtmltopdf, reading its bytes on the
 * first supply call and caching them, so each later call returns a fresh stream over the same
 * bytes.
 */
package de.dranora.commander.module.fileio;

import com.openhtmltopdf.extend.FSSupplier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceSupplier implements FSSupplier<InputStream> {

    private final String resource;

    private byte[] content;

    public ResourceSupplier(String resource) {
        this.resource = resource;
    }

    @Override
    public InputStream supply() {
        if (this.content == null) {
            try (InputStream inputStream = ResourceSupplier.class.getResourceAsStream(this.resource)) {
                this.content = inputStream.readAllBytes();
            } catch (IOException e) {
                // Nothing is cached when reading fails, so the next call tries to read again.
                return null;
            }
        }

        return new ByteArrayInputStream(this.content);
    }
}
