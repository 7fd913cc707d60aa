package net.evlebex.testing.azure.blob.mock.responses

import net.evlebex.testing.azure.blob.mock._

import models._

case class ListBlobsResponse (baseUrl: String, blobs: List[Blob]) {
  def toXML =
    <EnumerationResults ServiceEndpoint={baseUrl}>
      <Blobs>
        {for (blob <- blobs) yield
        <Blob>
          <Name>{blob.name}</Name>
          <Properties>
            <Last-Modified>{blob.lastModifiedDate.toRfc1123DateTimeString}</Last-Modified>
            <Etag>{blob.etag}</Etag>
            <Content-Length>{blob.contentLength}</Content-Length>
            <Content-Type>{blob.contentType}</Content-Type>
            <Content-Encoding>{blob.contentEncoding}</Content-Encoding>
            <Content-Language>{blob.contentLanguage}</Content-Language>
            <Content-MD5>{blob.contentMD5}</Content-MD5>
            <BlobType>{blob.blobType}</BlobType>
          </Properties>
          <Metadata>
            {blob.metaData map { case (name: String, value: String) => <x>{value}</x>.copy(label = name) }}
          </Metadata>
        </Blob>}
      </Blobs>
    </EnumerationResults>
}
