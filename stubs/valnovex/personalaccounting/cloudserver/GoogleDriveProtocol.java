package valnovex.personalaccounting.cloudserver;

import java.nio.charset.StandardCharsets;

/**
 * REPLACEMENT of the Google Drive v3 files service, part of LocalCloudServer.
 */
class GoogleDriveProtocol {

    GoogleDriveProtocol(LocalCloudServer server) {
        server.register("/drive/v3/files", exchange -> LocalCloudServer.send(exchange, 501, "text/plain",
                "not yet".getBytes(StandardCharsets.UTF_8)));
    }

}
