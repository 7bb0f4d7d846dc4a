/*
 * Keeps blob content inside the blob itself: the output stream buffers the written bytes and
 * stores them as the blob's value on close. getInputStream reads the key bytes back as the
 * content, so nothing lives elsewhere and delete has nothing to remove.
 */
package udms.core.repository.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobStoreAccess;
import udms.core.store.exception.BlobException;

public class InlineBlobStoreAccess implements BlobStoreAccess
{
	private static final String ID = "INLINE";

	public InlineBlobStoreAccess() throws IOException
	{
		
	}
	
	@Override
	public String getId()
	{
		return ID;
	}
	
	@Override
    public OutputStream getOutputStream(Blob blob) throws BlobException
	{
		return new InlineBlobOutputStream(blob);
	}

	@Override
	public InputStream getInputStream(byte[] blobKey) throws BlobException
	{
		return new ByteArrayInputStream(blobKey);
	}

	@Override
	public void delete(byte[] blobKey)
	{
		// Nothing to do!
	}

	@Override
	public boolean incubate() {
		return false;
	}

	private class InlineBlobOutputStream extends ByteArrayOutputStream
	{
		private final Blob blob;

		public InlineBlobOutputStream(Blob blob)
		{
			this.blob = blob;
		}

		@Override
		public void close() throws IOException
		{
			super.close();
			// Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still
			// returns every byte written; a stream that is never closed never sets the value.
			blob.setValue(toByteArray());
		}
	}
}
