package app.agent

import com.altatix.ai.usage.Price
import tools.jackson.core.type.TypeReference

/** Jackson type for a `Map<String, Price>`. */
class PriceMapType : TypeReference<Map<String, Price>>()
