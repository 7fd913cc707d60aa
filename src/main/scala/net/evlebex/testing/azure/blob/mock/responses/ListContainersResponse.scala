package net.evlebex.testing.azure.blob.mock.responses

import net.evlebex.testing.azure.blob.mock._

import models._

case class ListContainersResponse (baseUrl: String, containers: List[Container], prefix: String = "") {
  def toXML =
    <EnumerationResults ServiceEndpoint={baseUrl}>
      <Prefix>{prefix}</Prefix>
      <Containers>
        {for (container <- containers) yield
        <Container>
          <Name>{container.name}</Name>
          <Deleted>{container.deleted}</Deleted>
          <Properties>
            <Last-Modified>{container.lastModifiedDate.toRfc1123DateTimeString}</Last-Modified>
            <Etag>{container.etag}</Etag>
          </Properties>
          <Metadata>
            {container.metaData map { case (name: String, value: String) => <x>{value}</x>.copy(label = name) }}
          </Metadata>
        </Container>}
      </Containers>
    </EnumerationResults>
}
