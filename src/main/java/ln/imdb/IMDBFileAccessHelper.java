/*
 * Opens password-protected files as AES-128 tunnels or streams, either as raw encrypted entry
 * tunnels or as gzip layered over encryption. Every method derives the key the same way: the
 * password's characters are written as code points into a RAM tunnel, and the first 16 resulting
 * bytes form a Key128. The plain-text password lives in a ClearableCharArray that is closed when
 * its try block ends, after the factory is built. The returned tunnels and streams capture only
 * the CryptoFactory and belong to the caller, who must close them.
 */
package ln.imdb;

import com.lucanet.base.crypto.ClearableCharArray;
import com.lucanet.base.crypto.CryptoFactory;
import com.lucanet.base.crypto.Key128;
import com.lucanet.base.crypto.Password;
import com.lucanet.base.io.JdkIoBridge;
import com.lucanet.base.io.bytes.RByteTunnel;
import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;
import com.lucanet.base.io.encrypted.EncryptedTunnels;
import com.lucanet.base.io.entry.REntryTunnel;
import com.lucanet.base.io.entry.WEntryTunnel;
import com.lucanet.base.io.ram.RamTunnels;
import com.lucanet.base.io.ram.WRamTunnel;
import com.lucanet.base.sugar.ShouldNeverHappenException;
import com.lucanet.file.FilePath;
import com.lucanet.file.FileTunnels;
import com.lucanet.file.ShallCreateFileCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

public class IMDBFileAccessHelper {

  /**
   * Standard method for encrypting a {@link WEntryTunnel} with {@link CryptoFactory}
   */
  @NotNull
  public static WRandomAccessByteTunnel getEncryptedWTunnelToFile(@NotNull Password pPassword,
                                                                  @NotNull WEntryTunnel pPlainWEntryTunnel) throws IOException {
    try (ClearableCharArray passwd = pPassword.toPlainText()) {
      CryptoFactory c4hFactory = CryptoFactory.ofAes128(Key128.of(
          Arrays.copyOfRange(charsToBytes(passwd.array()), 0, 16)));

      // Passes the factory's own crypto hint, and the resolver ignores the hint it is given and
      // always returns the same factory.
      return EncryptedTunnels.update(c4hFactory.cryptoHint(), pC4H -> c4hFactory, pPlainWEntryTunnel);
    }
  }

  /**
   * Standard method for decrypting a {@link REntryTunnel} with {@link CryptoFactory}
   */
  public static RRandomAccessByteTunnel getDecryptedRTunnelFromFile(@NotNull Password pPassword,
                                                                    @NotNull REntryTunnel pPlainREntryTunnel) throws IOException {
    try (ClearableCharArray passwd = pPassword.toPlainText()) {
      CryptoFactory c4hFactory = CryptoFactory.ofAes128(Key128.of(
          Arrays.copyOfRange(charsToBytes(passwd.array()), 0, 16)));
      // No hint is passed on read; the resolver returns the one factory whatever hint the tunnel
      // carries.
      return EncryptedTunnels.read(pC4H -> c4hFactory, pPlainREntryTunnel);
    }
  }

  /**
   * Standard method for decrypting a {@link File} with {@link CryptoFactory} and
   * wrapping it to an {@link GZIPInputStream}.
   */
  public static @NotNull
  RByteTunnel getZipRByteTunnelFromFile(@NotNull File pFile, @NotNull Password pPassword) {
    try (ClearableCharArray clearableCharArray = pPassword.toPlainText()) {

      FilePath filePath = FilePath.of(pFile.getAbsolutePath());
      CryptoFactory c4hFactory = CryptoFactory.ofAes128(Key128.of(
          Arrays.copyOfRange(charsToBytes(clearableCharArray.array()), 0, 16)));

      RRandomAccessByteTunnel fileTunnel = null;
      try {
        fileTunnel = FileTunnels.read(filePath);
        // Layers file, then decryption, then gunzip. This is the reverse of
        // getZipOutputStreamToFile, which compresses before it encrypts. The GZIPInputStream
        // constructor already reads the gzip header, so a wrong key or a corrupt file can fail
        // here.
        GZIPInputStream gzipInputStream = new GZIPInputStream(
            JdkIoBridge.asJdkInputStream(EncryptedTunnels.read(pC4H -> c4hFactory, fileTunnel)));

        return JdkIoBridge.asYdkRByteTunnel(gzipInputStream, "transaction");
      } catch (IOException e) {
        // The file is closed again; an IOException is rethrown unchecked, so callers see no
        // checked exception.
        if (fileTunnel != null) {
          try {
            fileTunnel.close();
          } catch (IOException closeException) {
            e.addSuppressed(closeException);
          }
        }
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Standard method for encrypting a {@link File} with {@link CryptoFactory} and
   * wrapping it to an {@link GZIPOutputStream}.
   */
  public static @NotNull
  OutputStream getZipOutputStreamToFile(@NotNull File pFile, @NotNull Password pPassword) {
    try (ClearableCharArray clearableCharArray = pPassword.toPlainText()) {

      FilePath filePath = FilePath.of(pFile.getAbsolutePath());
      CryptoFactory c4hFactory = CryptoFactory.ofAes128(Key128.of(
          Arrays.copyOfRange(charsToBytes(clearableCharArray.array()), 0, 16)));

      try {
        // Data is compressed first, then encrypted, then written, and the file is created if
        // absent. The GZIPOutputStream constructor writes the header at once. Closing the returned
        // stream writes the gzip trailer.
        return new GZIPOutputStream(JdkIoBridge.asJdkOutputStream(
            EncryptedTunnels.update(c4hFactory.cryptoHint(), pC4H -> c4hFactory, FileTunnels.update(filePath, ShallCreateFileCallback.CREATE))));
      } catch (IOException e) {
        // An IOException is rethrown unchecked, so callers see no checked exception.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Converts the password characters to bytes by writing each one as a code point, then reads back
   * everything written. Failure on an in-memory tunnel is treated as impossible.
   */
  private static byte[] charsToBytes(char[] pChars) {
    WRamTunnel wRamTunnel = RamTunnels.of();
    try {
      for (char c : pChars) {
        wRamTunnel.writeCodePoint(c);
      }
      return wRamTunnel.start().readRemaining();
    } catch (IOException e) {
      throw new ShouldNeverHappenException(e);
    }

  }
}
