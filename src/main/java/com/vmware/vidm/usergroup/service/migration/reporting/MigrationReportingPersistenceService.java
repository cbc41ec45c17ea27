/*
 * Stores and reads migration report objects in an S3 bucket, running every operation on the
 * injected executor and returning a CompletableFuture. write and the final-report upload both
 * attach AES-256 server-side encryption metadata built by a shared helper. persistFinalReport
 * assembles a report in a local temp file: it writes a header, appends every object listed under a
 * prefix page by page, uploads the file to the destination key, then deletes it. Failures are
 * rethrown as MigrationReportPersistenceException, which completes the returned future
 * exceptionally.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.exceptions.MigrationReportPersistenceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class MigrationReportingPersistenceService {
   private static final Logger log = LoggerFactory.getLogger(MigrationReportingPersistenceService.class);
   private final AmazonS3 amazonS3Client;
   private final String bucketName;
   private final ContextPassingExecutor s3OperationsExecutor;

   public MigrationReportingPersistenceService(
         @Value("${usergroup.migration.reports.s3.bucketName:}") String bucketName,
         @Autowired(required = false) AmazonS3 amazonS3Client,
         @Qualifier("s3OperationsExecutor") final ContextPassingExecutor s3OperationsExecutor) {
      this.bucketName = bucketName;
      this.amazonS3Client = amazonS3Client;
      this.s3OperationsExecutor = s3OperationsExecutor;
   }

   /**
    * Wraps the bytes in an in-memory stream and uploads them under relativePath. The content
    * length is set explicitly so the client knows the stream size before sending it. For example,
    * 2048 bytes of content become a 2048-byte object.
    */
   public CompletableFuture<Void> write(String relativePath, byte[] content) {
      return CompletableFuture.runAsync(() -> {
         log.debug("Received write request for s3 object {} in bucket {}", relativePath, bucketName);
         try (InputStream objectData = new ByteArrayInputStream(content)) {
            ObjectMetadata objectMetadata = getObjectMetadataWithEncryption();
            objectMetadata.setContentLength(content.length);
            amazonS3Client.putObject(bucketName, relativePath, objectData, objectMetadata);
         } catch (Exception ex) {
            throw new MigrationReportPersistenceException(
                  "Error while writing Diff report with path " + relativePath, ex);
         }
      }, this.s3OperationsExecutor);
   }

   /**
    * The final object holds the header bytes followed by each intermediate object in listing
    * order, joined with no separators.
    */
   public CompletableFuture<Void> persistFinalReport(byte[] reportHeader, String prefixOfIntermediateReports, String destinationPath) {
      return CompletableFuture.runAsync(() -> {
         File tempFile;
         try {
           // The temp file is created in its own try block, so the later finally only runs once a
           // file exists to delete.
           tempFile = createTempFile();
         } catch (IOException e) {
            throw new MigrationReportPersistenceException("error creating temp file during final report generation for " + destinationPath, e);
         }
         try(OutputStream outputStream = new FileOutputStream(tempFile)) {
            // Stream the header into output
            outputStream.write(reportHeader);

            // Concatenate all intermediate reports under the prefix into a single file
            ListObjectsV2Request listRequest = new ListObjectsV2Request().withBucketName(bucketName)
                  .withPrefix(prefixOfIntermediateReports);
            ListObjectsV2Result listing;
            do {
               // Each call returns one page of keys. The request is reused with the next
               // continuation token until a page is no longer truncated, so a prefix with 2500
               // objects and 1000-key pages takes three requests.
               listing = amazonS3Client.listObjectsV2(listRequest);
            for (S3ObjectSummary s3Object : listing
                  .getObjectSummaries()) {

               // Get object stream
               String sourceKey = s3Object.getKey();

               // Skip the entry whose key is the prefix itself
               if (!sourceKey.equals(prefixOfIntermediateReports)) {
                  // Each object's stream is copied in full and closed before the next is opened,
                  // so only one S3 stream is held at a time.
                  S3Object object = amazonS3Client.getObject(new GetObjectRequest(bucketName, sourceKey));
                  try(S3ObjectInputStream objectInputStream = object.getObjectContent()) {
                     // Transfer S3 object to final Report.
                     long bytesTransferred = objectInputStream.transferTo(outputStream);
                     log.debug("transferred {} bytes", bytesTransferred);
                  }
               }
            }
               // Setting the token on the same request carries the bucket and prefix over to the
               // next page request.
               listRequest.setContinuationToken(listing.getNextContinuationToken());
            } while (listing.isTruncated());
            // Upload the assembled temp file to the destination path
            amazonS3Client.putObject(new PutObjectRequest(bucketName, destinationPath, tempFile).withMetadata(getObjectMetadataWithEncryption()));
            log.info("Final Report persisted successfully {}",destinationPath);
         } catch (Exception e) {
            throw new MigrationReportPersistenceException(
                  "error while creating/persisting final Diff report " + destinationPath, e);
         } finally {
            // Lastly, delete temp file
            try {
               // This runs after both success and failure. A failed delete is only logged and does
               // not change the future's outcome.
               Files.delete(tempFile.toPath());
            } catch (IOException e) {
               log.error("Error deleting temp file during final report generation for {}", destinationPath);
            }
         }
      }, this.s3OperationsExecutor);
   }

   @VisibleForTesting
   protected File createTempFile() throws IOException {
      // Creates the file in the default temp directory. Tests can override this method to control
      // where the file goes.
      return File.createTempFile("UGS", "RPT");
   }

   public CompletableFuture<InputStream> read(String path) {
      return CompletableFuture.supplyAsync(() -> {
         log.debug("Received read request for s3 object{} in bucket {}", path, bucketName);
         try {
            // The caller receives the open object stream and must close it, since the stream holds
            // the underlying HTTP connection.
            return amazonS3Client.getObject(bucketName, path).getObjectContent();
         } catch (Exception ex) {
            throw new MigrationReportPersistenceException("Error while reading object " + path, ex);
         }
      }, this.s3OperationsExecutor);
   }

   public CompletableFuture<String> readAsString(String path) {
      return CompletableFuture.supplyAsync(() -> {
         log.debug("Received read request for s3 object{} in bucket {}", path, bucketName);
         try {
            // Unlike read, this loads the whole object into memory as a String in one call.
            return amazonS3Client.getObjectAsString(bucketName, path);
         } catch (Exception ex) {
            throw new MigrationReportPersistenceException("Error while reading object " + path, ex);
         }
      }, this.s3OperationsExecutor);
   }

   /**
    * Returns a fresh instance on each call, because write then sets a content length on it that
    * must not carry over to other uploads.
    */
   private ObjectMetadata getObjectMetadataWithEncryption() {
      ObjectMetadata objectMetadata = new ObjectMetadata();
      objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
      return objectMetadata;
   }
}
