/*
 * Stand-in for the outside uni model library (uni.model.converter): the uni model file, its path
 * and the converter that writes it, written from the converter's callers (main/FlnNetBuilder.scala,
 * mem/allocation/ConvAllocatorWrapper.scala, main/ScalaConversionComponents.scala).
 *
 * The uni model file is JSON text, whatever its suffix (".um.pb" is not protobuf here):
 *
 *   model  = {"graphs": [graph, ...], "constsFile": "<file name>"}   constsFile only for OUT_MODEL_FILE
 *   graph  = {"name": "net", "networkId": "net0", "axisConvention": "HWC" or "CHW",
 *             "metadata": {"key": "value", ...}, "nodes": [node, ...]}
 *   node   = {"name": "conv",            the layer id, unique in the graph
 *             "type": "Conv2D",          a layer class of altair.dnn.common.model.layers
 *             "attrs": {"groups": 1, ...},   the class's parameters, see ctorParams below
 *             "inputs": [input, ...],    one per input port, in port order
 *             "outputs": [output, ...],  one per output port, in port order
 *             "breadcrumbs": {"expectedId": "conv", "fixed": false, "exact": false},   optional
 *             "allocations": {...}}      optional: the AllocationDataPerLayer record, field by field
 *   input  = the tensor id feeding the port: "producer" for the producer's output 0, "producer:i"
 *            for its output i; or {"shape": [...], "qtype": qtype} for a port no node feeds
 *   output = {"shape": [...], "qtype": qtype, "semantics": ["HEIGHT", ...]}; semantics is optional;
 *            the shape is computed again from the inputs and attrs on load, so it is not read
 *   qtype  = "float", or {"float": false, "signed": true, "nbits": 8, "ml": [0.5, ...], "mlAxis": -1}
 *   tensor = {"shape": [...], "qtype": qtype, "data": [float, ...]}, data in row-major order. With
 *            OUT_MODEL_FILE, "data" holds the key "<node>.<attr>" of the data in constsFile, a JSON
 *            object next to the model file.
 * Attribute types in ctorParams: int, float, double, bool, str as JSON values; ints, shape and pad
 * as [int, ...]; floats as [float, ...]; shapes as [[int, ...], ...]; pair as [h, w]; cfg as
 * {"kh": 3, "kw": 3, "sh": 1, "sw": 1, "pt": 1, "pb": 1, "pl": 1, "pr": 1, "rh": 1, "rw": 1};
 * df as "HWC" or "CHW"; sem as ["HEIGHT", "WIDTH", "IN_CHANNELS", "OUT_CHANNELS", ...] (a conv's
 * empty filterLayout reads as its data format's default); si as its format string; resize as
 * "bilinear"; tensor as above. A type ending in "?" is optional (null for None).
 */
package uni.model.converter

import altair.dnn.common.loader.{PlainTensor, TensorHolder}
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Breadcrumbs, Conv2D, Layer, LayerIn, LayerOut, ResizeMethods}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Edge, Graph, Node}
import com.google.gson.{GsonBuilder, JsonArray, JsonElement, JsonNull, JsonObject, JsonParser, JsonPrimitive}
import helpers.{Cfg2d, Pad2dCfg}
import uni.model.model.{UniGraph, UniModel}
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.{FeSemantic, FeSerializationInfo, Xtype}
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.allocation.AllocationDataPerLayer

import java.io.File
import java.nio.file.Files
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** Where the constants go: into the model file, or into a side file next to it. */
sealed abstract class ConstSavingMethod

object ConstSavingMethod {
  case object IN_MODEL_FILE extends ConstSavingMethod
  case object OUT_MODEL_FILE extends ConstSavingMethod
}

/** The model file dir/name.um.pb, or dir/name.um.txt in text format (same content). */
class UniModelPath(dir: String, name: String, txtFormat: Boolean) {
  def toFile: File = new File(dir, name + (if (txtFormat) ".um.txt" else ".um.pb"))
}

object UniModelToGraphDefConverter {
  val INSTANCE: UniModelToGraphDefConverter.type = this

  /** Writes the model to path.toFile and gives that file. */
  def convert(um: UniModel, path: UniModelPath, method: ConstSavingMethod): File = UniModelJson.write(um, path.toFile, method)
}

/** Reads and writes the file format described at the top of this file. */
object UniModelJson {
  private val gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()

  /**
   * Each layer type's constructor parameters in order. id, ins, outs and crumbs are the node's
   * name, input descriptions, output infos and breadcrumbs; every other parameter is an attr,
   * written from the layer's getter of that name and read with the given type.
   */
  private val ctorParams: Map[String, String] = Map(
    "Const" -> "id payload:tensor shape:shape qtype:qtype outs recurrentValuesOpt:floats? crumbs",
    "ConstAdapter" -> "id payload:tensor shape:shape qtype:qtype ins outs crumbs",
    "Placeholder" -> "id payload:tensor? axisConvention:df ordinal:int shape:shape si:si ins outs crumbs",
    "DevNull" -> "id reshapeInput:bool ins isScratch:bool crumbs",
    "Conv2D" -> "id groups:int cfg:cfg dataFormat:df filterLayout:sem ins outs crumbs addValue:double",
    "Conv2DTranspose" -> "id groups:int cfg:cfg dataFormat:df filterLayout:sem ins outs crumbs",
    "MaxPool" -> "id cfg:cfg dataFormat:df ins outs crumbs",
    "ReluX" -> "id x:float ins outs crumbs",
    "Swish" -> "id beta:double ins outs crumbs",
    "Transform" -> "id inputSerInfo:si outputSerInfo:si ins outs parentId:str? crumbs",
    "LayerNorm" -> "id dims:ints scale:bool center:bool ins outs crumbs",
    "MatMulBias" -> "id transposeWeights:bool ins outs crumbs",
    "TopK" -> "id k:int ins outs crumbs",
    "TopKGather" -> "id axis:int ins outs crumbs",
    "MultiClassNms" -> "id outShapes:shapes ins outs crumbs",
    "Reshape" -> "id newShape:shape ins outs crumbs",
    "Pad" -> "id padsList:ints constant_values:double ins outs crumbs",
    "Concat" -> "id axis:int ins outs crumbs",
    "ConcatHwc" -> "id axis:int ins outs crumbs",
    "StrideSlice" -> "id begins:ints ends:ints strides:ints pad2dCfg:pad beginMask:int endMask:int ins outs crumbs",
    "Split" -> "id dim:int splitVector:ints ins outs crumbs",
    "Squeeze" -> "id axes:ints ins outs crumbs",
    "ExpandDims" -> "id axis:int ins outs crumbs",
    "Transpose" -> "id perm:ints ins outs crumbs",
    "BroadcastTo" -> "id newShape:shape ins outs crumbs",
    "Resize" -> "id newSize:pair method:resize dataFormat:df ins outs crumbs",
    "UpSampling2D" -> "id newSize:pair dataFormat:df ins outs crumbs",
    "ReduceMax" -> "id axes:ints keepDims:bool ins outs crumbs")

  /** (name, Some(attr type)) for an attr, (name, None) for id, ins, outs and crumbs. */
  private def params(tpe: String): List[(String, Option[String])] =
    ctorParams.getOrElse(tpe, "id ins outs crumbs").split(" ").toList.map(p => p.split(":") match {
      case Array(n, t) => (n, Some(t))
      case Array(n) => (n, None)
    })

  def write(um: UniModel, file: File, method: ConstSavingMethod): File = {
    val root = toTree(um)
    if (method == ConstSavingMethod.OUT_MODEL_FILE) {
      val side = new JsonObject
      moveConsts(root, side)
      val sideFile = new File(file.getParentFile, file.getName + ".consts.json")
      Files.writeString(sideFile.toPath, gson.toJson(side))
      root.addProperty("constsFile", sideFile.getName)
    }
    Files.writeString(file.toPath, pretty(root, ""))
    file
  }

  /** The model's JSON without the const data (each "data" holds its key only). */
  def withoutConsts(um: UniModel): String = {
    val root = toTree(um)
    moveConsts(root, new JsonObject)
    pretty(root, "")
  }

  /** Indented JSON; an object or array that holds no object goes on one line. */
  private def pretty(j: JsonElement, indent: String): String = {
    val in = indent + "  "
    if (!holdsObject(j)) gson.toJson(j)
    else if (j.isJsonObject)
      j.getAsJsonObject.entrySet.asScala.toList.map(e => s"$in${gson.toJson(e.getKey)}: ${pretty(e.getValue, in)}")
        .mkString("{\n", ",\n", s"\n$indent}")
    else j.getAsJsonArray.asScala.map(e => in + pretty(e, in)).mkString("[\n", ",\n", s"\n$indent]")
  }

  private def holdsObject(j: JsonElement): Boolean =
    (if (j.isJsonObject) j.getAsJsonObject.asMap.values.asScala else if (j.isJsonArray) j.getAsJsonArray.asList.asScala else Nil)
      .exists(e => e.isJsonObject || holdsObject(e))

  def read(path: String): UniModel = {
    val file = new File(path)
    val root = parse(file)
    Option(root.get("constsFile")).foreach { f =>
      val side = parse(new File(file.getParentFile, f.getAsString))
      consts(root).map(_._2).filter(_.get("data").isJsonPrimitive).foreach(t => t.add("data", side.get(t.get("data").getAsString)))
    }
    new UniModel(root.getAsJsonArray("graphs").asScala.map(g => readGraph(g.getAsJsonObject)).toList.asJava)
  }

  private def parse(f: File): JsonObject = JsonParser.parseString(Files.readString(f.toPath)).getAsJsonObject

  /** Every tensor attr of every node, keyed "<node>.<attr>". */
  private def consts(root: JsonObject): Seq[(String, JsonObject)] = for {
    g <- root.getAsJsonArray("graphs").asScala.toSeq
    n <- g.getAsJsonObject.getAsJsonArray("nodes").asScala.map(_.getAsJsonObject)
    a <- Option(n.getAsJsonObject("attrs")).toSeq.flatMap(_.entrySet.asScala)
    if a.getValue.isJsonObject && a.getValue.getAsJsonObject.has("data")
  } yield (s"${name(n)}.${a.getKey}", a.getValue.getAsJsonObject)

  private def moveConsts(root: JsonObject, side: JsonObject): Unit =
    consts(root).foreach { case (key, t) => side.add(key, t.get("data")); t.addProperty("data", key) }

  private def toTree(um: UniModel): JsonObject = obj("graphs" -> um.getUniGraphs.asScala.map(graphJson))

  private def graphJson(g: UniGraph): JsonObject = {
    val net = g.net
    val feeds: Map[LayerIn, String] =
      net.layerGraph().edges().collect { case e: LayerEdge => e.layerTargetIn() -> e.layerSourceOut.tensorId }.toMap
    def node(l: Layer): JsonObject = obj(
      "name" -> l.id(),
      "type" -> l.getClass.getSimpleName,
      "attrs" -> obj(params(l.getClass.getSimpleName).collect { case (n, Some(_)) => n -> l.getClass.getMethod(n).invoke(l) }: _*),
      "inputs" -> l.inputs.map(in => feeds.getOrElse(in, obj("shape" -> in.shape, "qtype" -> in.qtype()))),
      "outputs" -> l.outputs.map(o => obj("shape" -> o.shape, "qtype" -> o.qtype(),
        "semantics" -> l.outTensorInfo.lift(o.index).map(_.semantics).filterNot(_.isEmpty).orNull)),
      "breadcrumbs" -> l.breadcrumbsOpt.orNull,
      "allocations" -> g.allocations.get(l.id()).orNull)
    obj("name" -> net.name, "networkId" -> net.networkId, "axisConvention" -> net.axisConvention,
      "metadata" -> obj(net.metadata.toSeq: _*), "nodes" -> net.layerGraph().nodesVals().map(node))
  }

  /** An object of the non-null values. */
  private def obj(fields: (String, Any)*): JsonObject = {
    val o = new JsonObject
    fields.foreach { case (k, v) => if (v != null) o.add(k, toJson(v)) }
    o
  }

  private def toJson(v: Any): JsonElement = v match {
    case j: JsonElement => j
    case b: Boolean => new JsonPrimitive(b)
    case n: Number => new JsonPrimitive(n)
    case s: String => new JsonPrimitive(s)
    case o: Option[_] => o.fold[JsonElement](JsonNull.INSTANCE)(toJson)
    case q: Xtype =>
      if (q == Xtype.FLOAT) new JsonPrimitive("float")
      else obj("float" -> q.isFloat, "signed" -> q.isSigned(), "nbits" -> q.nbits, "ml" -> q.ml.asScala, "mlAxis" -> q.mlAxis)
    case s: Semantics => toJson(s.map(_.toString).asScala)
    case (a, b) => toJson(List(a, b))
    case xs: Iterable[_] => val a = new JsonArray; xs.foreach(x => a.add(toJson(x))); a
    case p: Pad2dCfg => toJson(p.pads.toSeq)
    case si: FeSerializationInfo => new JsonPrimitive(si.format)
    case h: TensorHolder => val t = h.tensor; obj("shape" -> t.shape, "qtype" -> t.qtype, "data" -> t.data)
    case _: DataFormat | _: ResizeMethods => new JsonPrimitive(v.toString)
    case _ => gson.toJsonTree(v) // Cfg2d, Breadcrumbs, AllocationDataPerLayer
  }

  private def readGraph(g: JsonObject): UniGraph = {
    val nodes = g.getAsJsonArray("nodes").asScala.map(_.getAsJsonObject).toList
    def inputs(n: JsonObject): IndexedSeq[JsonElement] = n.getAsJsonArray("inputs").asScala.toIndexedSeq
    val byName = nodes.map(n => name(n) -> n).toMap
    val built = mutable.HashMap.empty[String, Layer]
    def out(ref: String): LayerOut =
      if (byName.contains(ref)) layer(ref).outputs(0)
      else layer(ref.substring(0, ref.lastIndexOf(':'))).outputs(ref.substring(ref.lastIndexOf(':') + 1).toInt)
    // Producers are built first, so each input takes its producer's output description.
    def layer(nm: String): Layer = built.getOrElse(nm, {
      val n = byName(nm)
      val ins = inputs(n).map(i => if (i.isJsonPrimitive) out(i.getAsString).tensorDesc
                                   else TensorDesc(shape(i.getAsJsonObject.get("shape")), qtype(i.getAsJsonObject.get("qtype"))))
      val l = layerOf(n, ins)
      built(nm) = l
      l
    })
    val layers = nodes.map(n => layer(name(n)))
    val edges: List[Edge[Layer]] = nodes.zip(layers).flatMap { case (n, l) =>
      inputs(n).zipWithIndex.collect { case (i, k) if i.isJsonPrimitive => LayerEdge(out(i.getAsString), l.inputs(k)) }
    }
    val allocations = nodes.filter(n => n.has("allocations") && !n.get("allocations").isJsonNull)
      .map(n => name(n) -> gson.fromJson(n.get("allocations"), classOf[AllocationDataPerLayer])).toMap
    val metadata = g.getAsJsonObject("metadata").entrySet.asScala.map(e => e.getKey -> e.getValue.getAsString).toMap
    val df = decode("df", g.get("axisConvention")).asInstanceOf[DataFormat]
    val net = LayerNet(g.get("name").getAsString, Graph(edges, layers.map(Node(_))), df, g.get("networkId").getAsString, metadata)
    new UniGraph(net, allocations)
  }

  private def layerOf(n: JsonObject, ins: IndexedSeq[TensorDesc]): Layer = {
    val tpe = n.get("type").getAsString
    lazy val attrs = n.getAsJsonObject("attrs")
    val outs = n.getAsJsonArray("outputs").asScala.toIndexedSeq.map(_.getAsJsonObject).map(o =>
      TensorOutInfo(qtype(o.get("qtype")), Option(o.get("semantics")).fold(FeSemantic.NoSemantics)(semantics)))
    val crumbs = Option(n.get("breadcrumbs")).filterNot(_.isJsonNull).map(gson.fromJson(_, classOf[Breadcrumbs]))
    val args = params(tpe).map {
      case ("id", None) => name(n)
      case ("ins", None) => ins
      case ("outs", None) => outs
      case ("crumbs", None) => crumbs
      // A conv whose file gives no filter layout takes its data format's default one.
      case ("filterLayout", _) if semantics(attrs.get("filterLayout")).isEmpty =>
        Conv2D.defaultFilterLayout(decode("df", attrs.get("dataFormat")).asInstanceOf[DataFormat])
      case (a, Some(t)) => decode(t, attrs.get(a))
    }
    val ctor = Class.forName("altair.dnn.common.model.layers." + tpe).getConstructors.head
    ctor.newInstance(args.map(_.asInstanceOf[AnyRef]): _*).asInstanceOf[Layer]
  }

  private def name(n: JsonObject): String = n.get("name").getAsString

  private def decode(t: String, j: JsonElement): Any = t match {
    case _ if t.endsWith("?") => if (j == null || j.isJsonNull) None else Some(decode(t.init, j))
    case "int" => j.getAsInt
    case "float" => j.getAsFloat
    case "double" => j.getAsDouble
    case "bool" => j.getAsBoolean
    case "str" => j.getAsString
    case "ints" => ints(j)
    case "floats" => floats(j)
    case "shape" => shape(j)
    case "shapes" => j.getAsJsonArray.asScala.map(shape).toIndexedSeq
    case "pair" => (ints(j)(0), ints(j)(1))
    case "pad" => new Pad2dCfg(ints(j).toArray)
    case "cfg" => gson.fromJson(j, classOf[Cfg2d])
    case "df" => List(DataFormat.HWC, DataFormat.CHW).find(_.toString == j.getAsString).get
    case "resize" => List(ResizeMethods.bilinear).find(_.toString == j.getAsString).get
    case "sem" => semantics(j)
    case "si" => FeSerializationInfo(j.getAsString)
    case "qtype" => qtype(j)
    case "tensor" =>
      val o = j.getAsJsonObject
      PlainTensor(Tensor(floats(o.get("data")), shape(o.get("shape")), qtype(o.get("qtype"))))
  }

  private def ints(j: JsonElement): List[Int] = j.getAsJsonArray.asScala.map(_.getAsInt).toList
  private def floats(j: JsonElement): IndexedSeq[Float] = j.getAsJsonArray.asScala.map(_.getAsFloat).toIndexedSeq
  private def shape(j: JsonElement): ShapeScala = ShapeScala(ints(j))

  private val allSemantics = {
    import FeSemantic._
    List(AMBIGUOUS, CHANNELS, IN_CHANNELS, OUT_CHANNELS, HEIGHT, WIDTH)
  }
  private def semantics(j: JsonElement): Semantics =
    new Semantics(j.getAsJsonArray.asScala.map(s => allSemantics.find(_.toString == s.getAsString).get).toList.asJava)

  private def qtype(j: JsonElement): Xtype =
    if (j.isJsonPrimitive) Xtype.FLOAT
    else {
      val o = j.getAsJsonObject
      QtypeScala.xtype(o.get("signed").getAsBoolean, floats(o.get("ml")), o.get("mlAxis").getAsInt, o.get("nbits").getAsInt)
        .copy(isFloat = o.get("float").getAsBoolean)
    }
}
